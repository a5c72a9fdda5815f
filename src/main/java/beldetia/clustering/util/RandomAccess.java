package beldetia.clustering.util;

/**
 * Very minimal interface to provide sub-collection classes in the emerging
 * collection system without exposing list content changes through the
 * <code>java.util.List</code> interface.
 */
public interface RandomAccess<E> {
	/**
	 * Get the size of the current source.
	 * 
	 * @return The size of the underlying set of the current collection.
	 */
	public int size();

	/**
	 * Get an object from the underlying storage.
	 * 
	 * @param index
	 *            Index of the element.
	 * 
	 * @return
	 */
	public E get(int index);

	/**
	 * Gets the index of the element.
	 * 
	 * @param o
	 *            Object to find.
	 * 
	 * @return The index of the object or -1 if the object was not found.
	 */
	public int indexOf(E o);

	/**
	 * Returns the current changecounter.
	 * 
	 * @return
	 */
	public int getCC();

	/**
	 * Tells whether a call to get(index) would work.
	 * 
	 * @return True if get/3 or get/2 supported. False otherwise.
	 */
	public boolean isGetSupported();
}
