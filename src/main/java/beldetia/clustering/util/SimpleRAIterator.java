/*
 * Walks a RandomAccess by index from zero, throwing ConcurrentModificationException from reset,
 * hasNext, next and size once the base's change counter differs from its value at construction;
 * get, indexOf and getCC skip that check.
 */
package beldetia.clustering.util;

import java.util.ConcurrentModificationException;

/**
 * RAIterator over a RandomAccess.
 */
public class SimpleRAIterator<E> implements RAIterator<E> {

  /**
   * Snapshot of base's change counter, never refreshed, so any later change to base breaks this
   * iterator for good.
   */
  int ccexp;
  int nextToReturn;
  RandomAccess<E> base;

  public SimpleRAIterator(RandomAccess<E> base) {
    ccexp = base.getCC();
    this.base = base;
    nextToReturn = 0;
  }

  void checkCC() {
    if (ccexp != base.getCC()) {
      throw new ConcurrentModificationException();
    }
  }

  @Override
  public void reset() {
    checkCC();
    nextToReturn = 0;
  }

  @Override
  public boolean hasNext() {
    checkCC();
    return nextToReturn < base.size();
  }

  @Override
  public E next() {
    if (hasNext()) {
      return base.get(nextToReturn++);
    }
    // Past the end, returns null rather than throwing.
    return null;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    checkCC();
    return base.size();
  }

  @Override
  public E get(int i) {
    return base.get(i);
  }

  @Override
  public int getCC() {
    return base.getCC();
  }

  @Override
  public int indexOf(E e) {
    return base.indexOf(e);
  }

  /**
   * Linear search by identity; throws IndexOutOfBoundsException if not found.
   */
  public static <E> int naiveIndexOf(RandomAccess<E> base, E e) {
    for (int i = 0; i < base.size(); ++i) {
      // Uses == rather than equals, so an equal but distinct object is not found.
      if (base.get(i) == e) {
        return i;
      }
    }
    throw new IndexOutOfBoundsException();
  }

  @Override
  public boolean isGetSupported() {
    return true;
  }

}
