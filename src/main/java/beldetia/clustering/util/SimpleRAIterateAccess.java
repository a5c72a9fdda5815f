/*
 * Gives indexed and sequential access to the elements an IterateAccess yields, reading them one at
 * a time until size() copies them all into a cache. The field i marks which mode is active: -1
 * means elements come straight from base through a one-element lookahead, and any other value is
 * the read position in the cache. The counter rc records how many elements were handed out lazily,
 * so that switching to the cache continues at the same place. Every public operation except remove
 * and isGetSupported first checks that base's change count still equals the value seen at
 * construction.
 */
package beldetia.clustering.util;

import beldetia.calculations.clean.Optimization;

import java.util.ConcurrentModificationException;
import java.util.Vector;

/**
 * RAIterator over an IterateAccess. Elements are fetched lazily until
 * size() is called, which caches all of them for random access.
 */
public class SimpleRAIterateAccess<E> implements RAIterator<E> {

  IterateAccess<E> base;
  int ccexp;
  Vector<E> cache = null;
  E nextE = null;
  boolean lastReached = false;
  // -1 while not cached, otherwise the position in the cache
  int i = -1;
  int rc = 0;

  /**
   * With a comparator, size() fills the cache first and the cache is then sorted in place through
   * an index adapter, so iteration starts at position 0 of the sorted order.
   */
  public SimpleRAIterateAccess(IterateAccess<E> base, Comparator<E> comp) {
    this.base = base;
    ccexp = base.getCC();
    if (comp != null && size() > 0) {
      final Vector<E> cf = cache;
      Optimization.quickSort(0, cache.size() - 1, new Optimization.Sortable() {
        @Override
        public boolean isGreater(int i, int j) {
          return comp.isGreater(cf.get(i), cf.get(j));
        }

        @Override
        public void swap(int i, int j) {
          E tmp = cf.get(i);
          cf.setElementAt(cf.get(j), i);
          cf.setElementAt(tmp, j);
        }
      });

    }
  }

  public SimpleRAIterateAccess(IterateAccess<E> base) {
    this(base, null);
  }

  /**
   * ccexp is taken once in the constructor, so any later change to base's count makes each call
   * throw.
   */
  void checkCC() {
    if (base.getCC() != ccexp) {
      throw new ConcurrentModificationException();
    }
  }

  @Override
  public void reset() {
    checkCC();
    // In cached mode only the position is rewound; in lazy mode base restarts and the lookahead
    // and counter are cleared.
    if (i != -1) {
      i = 0;
    } else {
      base.reset();
      nextE = null;
      lastReached = false;
      rc = 0;
    }
  }

  @Override
  public boolean hasNext() {
    checkCC();
    if (i != -1) {
      return i < cache.size();
    }
    if (lastReached) {
      return false;
    }
    // One element is fetched ahead and held in nextE; a null from fetchNext marks the end, so null
    // elements end iteration early.
    if (nextE == null) {
      nextE = base.fetchNext();
    }
    if (nextE == null) {
      lastReached = true;
    }
    return (nextE != null);
  }

  @Override
  public E next() {
    checkCC();
    if (!hasNext()) {
      throw new IndexOutOfBoundsException();
    }
    if (i != -1) {
      return cache.get(i++);
    }
    if (nextE == null) {
      throw new UnsupportedOperationException();
    }
    E ret = nextE;
    nextE = null;
    // rc becomes the starting cache index if size() is called later.
    ++rc;
    return ret;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public int size() {
    checkCC();
    if (i != -1) {
      return cache.size();
    }
    // Base is re-read from its start, so the cache holds every element no matter how many were
    // already consumed.
    base.reset();
    cache = new Vector<E>();
    while (true) {
      E n = base.fetchNext();
      if (n == null) {
        break;
      }
      cache.add(n);
    }
    i = rc;
    return cache.size();
  }

  @Override
  public E get(int i) {
    checkCC();
    if (i > size()) {
      throw new IndexOutOfBoundsException();
    }
    return cache.get(i);
  }

  @Override
  public int getCC() {
    checkCC();
    return base.getCC();
  }

  @Override
  public int indexOf(E e) {
    checkCC();
    int s = size();
    for (int ii = 0; ii < s; ii++) {
      if (e == get(ii)) {
        return ii;
      }
    }
    throw new IndexOutOfBoundsException();
  }

  @Override
  public boolean isGetSupported() {
    return true;
  }

}
