package beldetia.clustering.util;

/**
 * Collection of helper functions for implemention of iterator interfaces.
 */
public interface IterateAccess<E> {
	/**
	 * Returns with the modification count of the colection since its creation.
	 * Used to detect simultaneous modification of collection while iterating.
	 * Must be checked in every <code>hasNext</code> and <code>getNext</code>
	 * call.
	 * 
	 * @return
	 */
	int getCC();

	/**
	 * Get the next element.
	 * 
	 * @return
	 */
	E fetchNext();

	/**
	 * Reset iteration to the time when the collection was created.
	 */
	void reset();
}
