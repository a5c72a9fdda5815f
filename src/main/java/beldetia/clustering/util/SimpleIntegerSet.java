/*
 * Stores an ordered list of ints in one int array: slot 0 holds the size, slot 1 a modification
 * counter, and the items start at slot 2. The array is created on first use; while it is null the
 * set is empty. add does no duplicate check, while addInterval rejects overlap with existing
 * values. Iterators record the counter when created and throw ConcurrentModificationException once
 * it changes, except through their own remove. Lookups are linear scans.
 */
package beldetia.clustering.util;

import beldetia.marvin.modelling.util.U;

import java.util.ConcurrentModificationException;

/**
 * Allows for storing integer values in a relatively fast and expandable way.
 * This implementation might be used when the integer list can be completed at
 * once.
 * 
 */
public class SimpleIntegerSet implements IntegerSet {
	public int[] storage = null;
	private static final int IDX_SIZE = 0;
	private static final int IDX_MODCC = 1;
	private static final int IDX_FIRSTITEM = 2;

	public SimpleIntegerSet() {
	}

	public SimpleIntegerSet(int initialSize, int initialRange) {
		this();
		ensureCapacity(initialSize, initialRange);
	}

	@Override
	public int size() {
		if (this.storage == null) {
			return 0;
		}
		return this.storage[IDX_SIZE];
	}

	/**
	 * -1 before storage exists, so an iterator taken then fails after the first add, which starts
	 * the counter at 0 and bumps it to 1.
	 */
	private int getCC() {
		if (this.storage == null) {
			return -1;
		}
		return this.storage[IDX_MODCC];
	}

	private int incCC() {
		if (this.storage == null) {
			throw new NullPointerException();
		}
		return ++this.storage[IDX_MODCC];
	}

	public void add(int value) {
		// ensureCapacity does not read its second argument; only the count of one matters here.
		ensureCapacity(1, value);
		this.storage[IDX_FIRSTITEM + (this.storage[IDX_SIZE]++)] = value;
		incCC();
	}

	@Override
	public int get(int index) {
		if ((index < 0) || (index >= size())) {
			throw new IndexOutOfBoundsException("" + index);
		}
		return this.storage[IDX_FIRSTITEM + index];
	}

	public boolean contains(int value) {
		return indexOf(value) >= 0;
	}

	public void removeElementAt(int index) {
		if ((index < 0) || (index >= size())) {
			throw new IndexOutOfBoundsException();
		}
		// Moves the tail left by one slot; for example, removing index 1 from four items copies
		// two.
		System.arraycopy(this.storage, IDX_FIRSTITEM + index + 1, this.storage, IDX_FIRSTITEM + index, size()
				- index - 1);
		this.storage[IDX_SIZE]--;
		incCC();
	}

	@Override
	public boolean remove(int value) {
		final int idx = indexOf(value);
		if (idx < 0) {
			return false;
		}
		removeElementAt(idx);
		return true;
	}

	@Override
	public int removeFirst() {
		// get throws on an empty set before anything is removed.
		final int ret = get(0);
		removeElementAt(0);
		return ret;
	}

	@Override
	public int removeLast() {
		final int ret = get(size() - 1);
		removeElementAt(size() - 1);
		return ret;
	}

	public IntegerIterator iterator() {
		return new IntegerIterator() {
			// -1 means there is no element to remove, both at the start and after each remove.
			int lastRetIndex = -1;
			int nextToRet = 0;
			int cc = getCC();

			private void checkCC() {
				if (getCC() != this.cc) {
					throw new ConcurrentModificationException();
				}
			}

			@Override
			public int nextInteger() {
				checkCC();
				if (this.nextToRet >= size()) {
					throw new IndexOutOfBoundsException();
				} else {
					this.lastRetIndex = this.nextToRet;
					return get(this.nextToRet++);
				}
			}

			@Override
			public boolean hasNext() {
				checkCC();
				return this.nextToRet < size();
			}

			@Override
			public void remove() {
				checkCC();
				if (this.lastRetIndex == -1) {
					throw new IndexOutOfBoundsException();
				}
				removeElementAt(this.lastRetIndex);
				// removal through the iterator itself is not a concurrent modification
				this.cc = getCC();
				// The next element has slid into the removed slot, so the cursor steps back to it.
				this.nextToRet--;
				this.lastRetIndex = -1;
			}

			@Override
			public Integer next() {
				checkCC();
				return new Integer(nextInteger());
			}
		};
	}

	/**
	 * Returns the first match, since duplicates can exist.
	 */
	public int indexOf(int value) {
		for (int i = 0; i < size(); i++) {
			if (this.storage[i + IDX_FIRSTITEM] == value) {
				return i;
			}
		}
		return -1;
	}

	public int[] toIntArray() {
		final int[] ret = new int[size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = get(i);
		}
		return ret;
	}

	public String dump() {
		if (this.storage == null) {
			return "Storage: null";
		}
		return "Storage: " + U.sel(this.storage);
	}

	@Override
	public void addInterval(int lowest, int highest) {
		if (lowest > highest) {
			throw new IndexOutOfBoundsException();
		}
		ensureCapacity(highest - lowest + 1, highest);
		// The counter is bumped before the overlap check, so even a call that throws invalidates
		// open iterators; for example, addInterval(3,5) on {4} throws.
		incCC();
		for (int i = 0; i < size(); i++) {
			final int xi = get(i);
			if ((xi >= lowest) && (xi <= highest)) {
				throw new UnsupportedOperationException();
			}
		}
		for (int i = lowest; i <= highest; i++) {
			this.storage[IDX_FIRSTITEM + (this.storage[IDX_SIZE]++)] = i;
		}
	}

	@Override
	public void ensureCapacity(int itemCount, int itemRange) {
		if (this.storage == null) {
			// Starts with room for at least five items, with size and counter at 0.
			this.storage = new int[Math.max(5, itemCount) + IDX_FIRSTITEM];
		}
		// Grows when the free item slots are not more than itemCount. For example, length 7 with 5
		// items and itemCount 1: 5 <= 6, so the new length is max(5+2+10, 7) = 17.
		if (this.storage.length - IDX_FIRSTITEM <= this.storage[IDX_SIZE] + itemCount) {
			final int newItemCount = Math.max(10, itemCount);
			final int newLengthC1 = this.storage[IDX_SIZE] + IDX_FIRSTITEM + newItemCount;
			final int newLengthC2 = (int) (this.storage.length * 1.1);
			final int newLength = Math.max(newLengthC1, newLengthC2);
			final int[] news = new int[newLength];
			System.arraycopy(this.storage, 0, news, 0, this.storage.length);
			this.storage = news;
		}
	}

	@Override
	public int max() {
		// An empty set returns 0, just as a set whose largest value is 0 does.
		if (size() == 0) {
			return 0;
		}
		int ret = get(0);
		for (int i = 1; i < size(); i++) {
			if (get(i) > ret) {
				ret = get(i);
			}
		}
		return ret;
	}

	@Override
	public void removeAll() {
		if (this.storage == null) {
			return;
		}
		// Clears by resetting the size only; the array and its capacity are kept.
		incCC();
		this.storage[IDX_SIZE] = 0;
	}
}
