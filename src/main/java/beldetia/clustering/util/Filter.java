package beldetia.clustering.util;

/**
 * Used to filter export values. All criteria of the filter must match the element to return true in <code>match(T)</code>.
 */
public interface Filter<T> {
	public boolean match(T element);
}
