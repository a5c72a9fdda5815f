package beldetia.clustering.util;

import java.util.Iterator;

/**
 * <p>
 * Iterator with an extension to reset its cursor. By extending the built-in
 * iterator with this function, we hope to provide for more flexibility for
 * collections. In case an iterator implements this reset function, it is safe
 * to reset theiterator when it is used in some algorithms that probably want to
 * iterate through it more than once.
 * </p>
 * <p>
 * The name has been chosen to conform to the convention that Interfaces made up
 * of single words are implemented by widget classes. Thus this Interface is
 * implemented by a RandomAccess iterator with resetting capabilities.
 */
public interface RAIterator<E> extends Iterator<E>, RandomAccess<E> {
	public void reset();
}
