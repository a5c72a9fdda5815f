/*
 * Declares a two-argument boolean test, isGreater, between values of one type.
 */
package beldetia.clustering.util;

public interface Comparator<T> {
        /**
         * Compares two values.
         */
        public boolean isGreater(T v1, T v2);
}
