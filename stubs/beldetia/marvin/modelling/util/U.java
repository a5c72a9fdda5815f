/*
 * Stand-in for the maker's beldetia.marvin.modelling.util.U (not available):
 * only the array and vector helpers that JKlustor calls, written on plain Java.
 */
package beldetia.marvin.modelling.util;

import java.util.Arrays;
import java.util.Vector;

public class U {

    public static String sel(String[] a) {
        return Arrays.toString(a);
    }

    public static String sel(int[] a) {
        return Arrays.toString(a);
    }

    public static void fill(int[] a, int v) {
        Arrays.fill(a, v);
    }

    public static int max(int[] a) {
        int m = Integer.MIN_VALUE;
        for (int v : a) {
            m = Math.max(m, v);
        }
        return m;
    }

    public static int sum(int[] a) {
        int s = 0;
        for (int v : a) {
            s += v;
        }
        return s;
    }

    /** Tells whether the array holds a value more than once. */
    public static boolean hasCommon(int[] a) {
        for (int i = 0; i < a.length; i++) {
            for (int j = i + 1; j < a.length; j++) {
                if (a[i] == a[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean equals(int[] a, int[] b) {
        return Arrays.equals(a, b);
    }

    public static int[] clone(int[] a) {
        return a == null ? null : a.clone();
    }

    /** Removes every element but the first and returns the first. */
    public static <T> T removeAllButFirst(Vector<T> v) {
        v.setSize(1);
        return v.firstElement();
    }
}
