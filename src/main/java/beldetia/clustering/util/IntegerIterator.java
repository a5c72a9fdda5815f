package beldetia.clustering.util;

import java.util.Iterator;

/**
 * Iterator for primitive integer values. One can iterate as for primitive values (call <code>nextInteger()</code>), or in
 * the OO way (call <code>next()</code> and get an <Integer>.
 */
public interface IntegerIterator extends Iterator<Integer> {
	public int nextInteger();
}
