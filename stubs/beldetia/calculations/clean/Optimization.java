/*
 * Stand-in for the maker's beldetia.calculations.clean.Optimization (not available):
 * only the index based quick sort that JKlustor calls.
 */
package beldetia.calculations.clean;

public class Optimization {

    public interface Sortable {
        boolean isGreater(int i, int j);

        void swap(int i, int j);
    }

    /** Sorts positions from..to (inclusive) ascending by s.isGreater. */
    public static void quickSort(int from, int to, Sortable s) {
        if (from >= to) {
            return;
        }
        int mid = (from + to) >>> 1;
        s.swap(mid, to);
        int store = from;
        for (int i = from; i < to; i++) {
            if (s.isGreater(to, i)) {
                s.swap(i, store++);
            }
        }
        s.swap(store, to);
        quickSort(from, store - 1, s);
        quickSort(store + 1, to, s);
    }
}
