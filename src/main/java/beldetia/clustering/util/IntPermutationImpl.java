/*
 * Keeps a one-to-one partial mapping between non-negative ints in two parallel arrays, one indexed
 * by from and one by to, where -1 means unmapped. Both arrays grow together whenever add meets a
 * larger key, and lookups past the end answer -1. canAdd accepts a pair that is already stored and
 * rejects any pair that would give a from or a to a second partner. checkIdentityMapping returns
 * one shared storage-free identity object when both value arrays are equal.
 */
package beldetia.clustering.util;

import beldetia.marvin.modelling.util.U;

public class IntPermutationImpl implements IntPermutation {
	private int[] from2to = null;
	private int[] to2from = null;

	/**
	 * Sized so that keys 0..maxKeyValue fit; every slot starts unmapped.
	 */
	public IntPermutationImpl(int maxKeyValue) {
		this.from2to = new int[maxKeyValue + 1];
		this.to2from = new int[maxKeyValue + 1];
		U.fill(from2to, -1);
		U.fill(to2from, -1);
	}

	/**
	 * The arrays are sized by the largest value in either array, and pairs are added in order, so
	 * a conflicting pair throws from add partway through.
	 */
	public IntPermutationImpl(int[] fromValues, int[] toValues) {
		this(Math.max(U.max(fromValues), U.max(toValues)));
		if (fromValues.length != toValues.length) {
			throw new UnsupportedOperationException();
		}
		for (int i = 0; i < fromValues.length; i++) {
			add(fromValues[i], toValues[i]);
		}
	}

	public IntPermutationImpl() {
		this(10);
	}

	/**
	 * The new slots are set to -1 so they read as unmapped; length must be at least arr.length.
	 */
	private int[] realloc(int[] arr, int length) {
		int[] ret = new int[length];
		System.arraycopy(arr, 0, ret, 0, arr.length);
		for (int i = arr.length; i < ret.length; i++) {
			ret[i] = -1;
		}
		return ret;
	}

	/**
	 * Both arrays stay the same length and grow to exactly value+1; for example, with length 11,
	 * add(15,3) grows them to 16.
	 */
	private void ensureKeyValue(int value) {
		if (from2to.length <= value) {
			from2to = realloc(from2to, value + 1);
			to2from = realloc(to2from, value + 1);
		}
	}

	@Override
	public boolean canAdd(int from, int to) {
		// With 2→5 stored: canAdd(2,6) is false because getTo(2) is 5, canAdd(3,5) is false
		// because getFrom(5) is 2, and canAdd(2,5) is true.
		if (getFrom(to) != -1 && (getFrom(to) != from)) {
			return false;
		}
		if (getTo(from) != -1 && (getTo(from) != to)) {
			return false;
		}
		return true;
	}

	@Override
	public void add(int from, int to) {
		// The arrays are grown before the check, so a rejected pair still leaves them enlarged;
		// the conflict is reported as IndexOutOfBoundsException.
		ensureKeyValue(Math.max(to, from));
		if (!canAdd(from, to)) {
			throw new IndexOutOfBoundsException();
		}
		to2from[to] = from;
		from2to[from] = to;
	}

	@Override
	public int getTo(int from) {
		if (from >= from2to.length) {
			return -1;
		}
		return from2to[from];
	}

	@Override
	public int getFrom(int to) {
		if (to >= to2from.length) {
			return -1;
		}
		return to2from[to];
	}

	@Override
	public void add(int[] from, int[] to) {
		if (from.length != to.length) {
			throw new IndexOutOfBoundsException();
		}
		// The arrays grow once for the largest key; pairs stored before a failing one stay stored.
		ensureKeyValue(Math.max(U.max(from), U.max(to)));
		for (int i = 0; i < from.length; i++) {
			add(from[i], to[i]);
		}
	}

	@Override
	public boolean canAdd(int[] from, int[] to) {
		if (from.length != to.length) {
			throw new IndexOutOfBoundsException();
		}
		for (int i = 0; i < from.length; i++) {
			if (!canAdd(from[i], to[i])) {
				return false;
			}
		}
		if (U.hasCommon(from) || U.hasCommon(to)) {
			return false;
		}
		return true;
	}

	/**
	 * Created on the first request and reused by every later call.
	 */
	private static IntPermutation identityMapping = null;

	public static IntPermutation getUniversalIdentityMapping() {
		if (identityMapping == null) {
			// Every key maps to itself and nothing is stored; adds succeed only for equal pairs.
			identityMapping = new IntPermutation() {
				@Override
				public void add(int from, int to) {
					if (from != to) {
						throw new UnsupportedOperationException();
					}
				}

				@Override
				public int getTo(int from) {
					return from;
				}

				@Override
				public int getFrom(int to) {
					return to;
				}

				@Override
				public boolean canAdd(int from, int to) {
					if (from != to) {
						return false;
					}
					return true;
				}

				@Override
				public void add(int[] from, int[] to) {
					if (!U.equals(from, to)) {
						throw new UnsupportedOperationException();
					}
				}

				@Override
				public boolean canAdd(int[] from, int[] to) {
					if (from.length != to.length) {
						throw new UnsupportedOperationException();
					}
					return U.equals(from, to);
				}
			};
		}
		return identityMapping;
	}
	/**
	 * Checks whether the permutation represented by the given argument would map only identically.
	 * @param fromValues
	 * @param toValues
	 * @return
	 */
	public static IntPermutation checkIdentityMapping(int[] fromValues,
			int[] toValues) {
		if (U.equals(fromValues, toValues)) {
			return getUniversalIdentityMapping();
		}
		return new IntPermutationImpl(fromValues, toValues);
	}
}
