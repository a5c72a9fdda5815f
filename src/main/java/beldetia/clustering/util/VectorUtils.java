/*
 * Copies string or integer lists into arrays in list order; toIntArray unboxes each element, so a
 * null element throws NullPointerException.
 */
package beldetia.clustering.util;

import java.util.List;

public class VectorUtils {

    public static String[] toStringArray(List<String> l) {
        return l.toArray(new String[l.size()]);
    }

    public static int[] toIntArray(List<Integer> l) {
        int[] ret = new int[l.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = l.get(i);
        }
        return ret;
    }
}
