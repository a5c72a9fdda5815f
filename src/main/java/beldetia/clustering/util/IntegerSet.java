package beldetia.clustering.util;

/**
 * Set of integers. Lists of integers with several supporting functions to add/remove
 * items, query elements.
 */
public interface IntegerSet {
	public int size();

	public void add(int value);

	public int get(int index);

	public boolean contains(int value);

	public boolean remove(int value);

	public int removeFirst();

	public int removeLast();

	public int indexOf(int value);

	public void removeAll();

	public void removeElementAt(int index);

	public IntegerIterator iterator();

	public int[] toIntArray();

	public int max();

	/**
	 * Adds all values from lowest to highest.
	 * <p>
	 * An exception is thrown if any value in the specified interval is already
	 * in the set.
	 * </p>
	 * 
	 * @param lowest
	 * @param highest
	 *            Inclusive.
	 */
	public void addInterval(int lowest, int highest);

	/**
	 * Ensures that the image of an itemCount times itemRange array mapping is available.
	 * @param itemCount
	 * @param itemRange
	 */
	public void ensureCapacity(int itemCount, int itemRange);
}
