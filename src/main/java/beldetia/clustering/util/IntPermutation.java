package beldetia.clustering.util;

public interface IntPermutation {
	public void add(int from, int to);

	/**
	 * Returns with -1 if the specified 'from' index was not used previously.
	 * 
	 * @param from
	 * @return -1 if 'from' index was not mapped. Otherwise a &ge; 0 value.
	 */
	public int getTo(int from);

	/**
	 * Returns with -1 if the specified 'to' index was not mapped.
	 * 
	 * @param to
	 * @return -1 if 'to' index was not mapped. Otherwise a &ge; 0 value.
	 */
	public int getFrom(int to);

	/**
	 * Checks if an element can be added to the set of mappings.
	 * 
	 * @param from
	 * @param to
	 * @return true if the add function will succeed. false otherwise.
	 */
	public boolean canAdd(int from, int to);

	/**
	 * Adds multiple mappings at once.
	 * 
	 * @param from
	 * @param to
	 */
	public void add(int[] from, int[] to);

	/**
	 * Checks whether add is expected to succeed with the given parameteres. (It
	 * won't change object state however.)
	 * 
	 * @param from
	 * @param to
	 * @return true if add would succeed, false otherwise.
	 */
	public boolean canAdd(int[] from, int[] to);
}
