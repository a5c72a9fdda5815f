/*
 * Counts integer values in two parallel IntVectors, vals kept ascending and freq holding each
 * value's total at the same index. addValue and getFreq both scan linearly and stop at the first
 * stored value not below the target, which relies on that order.
 */
package beldetia.clustering.util;

import beldetia.common.util.IntVector;

import java.util.BitSet;

public class IntStat {
	IntVector vals = new IntVector();
	IntVector freq = new IntVector();

	public void addValue(int v) {
		addValue(v, 1);
	}

	public void addValue(int v, int f) {
		if (f == 0) {
			return;
		}
		// pos stays -1 only when every stored value is below v, so the pair goes to the back.
		int pos = -1;
		boolean match = false;
		for (int i = 0; i < vals.size(); i++) {
			final int vi = vals.get(i);
			if (vi == v) {
				match = true;
				pos = i;
				break;
			} else if (vi > v) {
				match = false;
				pos = i;
				break;
			}
		}
		if (match) {
			freq.set(pos, freq.get(pos) + f);
		} else if (pos < 0) {
			// insert to back
			vals.add(v);
			freq.add(f);
		} else {
			// Inserting before the first larger value keeps the order: vals [2,5] and v=3 give pos
			// 1 and vals [2,3,5].
			vals.add(pos, v);
			freq.add(pos, f);
		}
	}

	public int getFreq(int v) {
		for (int i = 0; i < vals.size(); i++) {
			if (vals.get(i) == v) {
				return freq.get(i);
			} else if (vals.get(i) > v) {
				return 0;
			}
		}
		return 0;
	}

	public BitSet getUsedFreqs() {
		final BitSet ret = new BitSet();
		setUsedFreqs(ret);
		return ret;
	}

	public void setUsedFreqs(BitSet b) {
		// A count can reach zero through a negative f, so such values are skipped; bits already
		// set in b stay set.
		for (int i = vals.size() - 1; i >= 0; i--) {
			if (freq.get(i) != 0) {
				b.set(vals.get(i));
			}
		}
	}

	public int getFreqCount() {
		return freq.size();
	}

	public int getFreqByIndex(int i) {
		return freq.get(i);
	}

	public int getValsByIndex(int i) {
		return vals.get(i);
	}

	/**
	 * Get the sum of the frequencies.
	 * 
	 * @return
	 */
	public int getFreq() {
		int fsum = 0;
		for (int i = 0; i < freq.size(); i++) {
			fsum += freq.get(i);
		}
		return fsum;
	}

	@Override
	public String toString() {
		if (vals.isEmpty()) {
			return "EMPTY";
		}
		final StringBuffer b = new StringBuffer();
		for (int i = 0; i < vals.size(); i++) {
			if (i != 0) {
				b.append(' ');
			}
			b.append(vals.get(i));
			b.append(':');
			b.append(freq.get(i));
			b.append('x');
		}
		return b.toString();
	}
}
