/*
 * Stand-in for the maker's beldetia.common.util.IntVector (not available):
 * a growable int array with the members JKlustor calls.
 */
package beldetia.common.util;

import java.util.Arrays;

public class IntVector {
    private int[] data;
    private int size = 0;

    public IntVector() {
        this(10);
    }

    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int get(int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException("Index " + i + " size " + size);
        }
        return data[i];
    }

    public void set(int i, int v) {
        get(i);
        data[i] = v;
    }

    public void add(int v) {
        add(size, v);
    }

    /** Inserts v at position pos. */
    public void add(int pos, int v) {
        if (pos < 0 || pos > size) {
            throw new IndexOutOfBoundsException("Index " + pos + " size " + size);
        }
        if (size == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        System.arraycopy(data, pos, data, pos + 1, size - pos);
        data[pos] = v;
        size++;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
