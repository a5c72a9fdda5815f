/*
 * Turns a comma-separated range text into an integer membership test. The constructor maps 'none'
 * to nothing set, 'all' to a flag, 'n-' to an upper tail, '-n' to a lower tail, and single numbers
 * or 'a-b' intervals to entries in a SimpleIntegerSet. contains checks these in turn and toString
 * writes them back.
 */
package beldetia.clustering.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a range for integer values. Like 'none', 'all' '2-5,7-,-45',
 */
public class RangeIntegerSet implements IntegerSet {
	boolean all = false;
	/**
	 * With lo set, every value up to and including ll matches; with ho set, every value from hl up
	 * matches.
	 */
	boolean lo = false;
	int ll = 0;
	boolean ho = false;
	int hl = 0;
	/**
	 * Created only when a single number or closed interval is parsed, so it stays null otherwise.
	 */
	IntegerSet singleValues = null;

	public RangeIntegerSet(String range) {
		final Log log = LogFactory.getLog(RangeIntegerSet.class);
		if (log.isTraceEnabled()) {
			log.trace("Construct RangeIntegerSet(" + range + ")");
		}
		// A keyword must be the whole text, in any case; 'none' leaves every field at its default,
		// so contains is always false.
		if (range.equalsIgnoreCase("none")) {
			if (log.isTraceEnabled()) {
				log.trace("NONE selected");
			}
			return;
		} else if (range.equalsIgnoreCase("all")) {
			if (log.isTraceEnabled()) {
				log.trace("ALL selected");
			}
			this.all = true;
			return;
		} else {
			final String specifiers[] = range.split(",");
			if (log.isTraceEnabled()) {
				log.trace("Specifiers recognized:");
				for (int i = 0; i < specifiers.length; i++) {
					log.trace(specifiers[i]);

				}
			}
			for (int i = 0; i < specifiers.length; i++) {
				final String s = specifiers[i];
				// A part without a dash must be a plain number; an empty part, as in '1,,2', makes
				// parseInt throw NumberFormatException.
				if (s.indexOf('-') < 0) {
					final int v = Integer.parseInt(s);
					if (this.singleValues == null) {
						this.singleValues = new SimpleIntegerSet();
					}
					this.singleValues.add(v);
					if (log.isTraceEnabled()) {
						log.trace("Single value added: " + v);
					}
				} else {
					// split drops trailing empty pieces: '7-' gives ['7'], '-45' gives ['', '45'],
					// '2-5' gives ['2', '5'], and '-3-5' gives three pieces and is rejected below.
					final String ss[] = s.split("-");
					if (ss.length == 1) {
						if (!s.endsWith("-")) {
							throw new UnsupportedOperationException();
						}
						final int n = Integer.parseInt(ss[0]);
						// The smallest upper-tail start covers the others, so '7-,3-' leaves hl at
						// 3.
						if ((!this.ho) || (n < this.hl)) {
							this.ho = true;
							this.hl = n;
							if (log.isTraceEnabled()) {
								log.trace("Higher open new limit: " + this.hl);
							}
						}
					} else if (ss.length == 2) {
						if (s.startsWith("-")) {
							final int n = Integer.parseInt(ss[1]);
							// The largest lower-tail end covers the others, so '-4,-9' leaves ll
							// at 9.
							if ((!this.lo) || (n > this.ll)) {
								this.lo = true;
								this.ll = n;
								if (log.isTraceEnabled()) {
									log.trace("Lower open new limit: " + this.ll);
								}
							}
						} else {
							final int n1 = Integer.parseInt(ss[0]);
							final int n2 = Integer.parseInt(ss[1]);
							if (this.singleValues == null) {
								this.singleValues = new SimpleIntegerSet();
							}
							// Intervals are expanded value by value; n1 greater than n2 adds
							// nothing, and values already present are skipped.
							for (int ii = n1; ii <= n2; ii++) {
								if (!this.singleValues.contains(ii)) {
									this.singleValues.add(ii);
								}
							}
							if (log.isTraceEnabled()) {
								log.trace("Interval added: " + n1 + '-' + n2);
							}
						}
					} else {
						throw new UnsupportedOperationException();
					}
				}
			}
		}
	}

	@Override
	public boolean contains(int value) {
		// Any single hit returns true; with '-0,3,10-', value 3 matches the entries, 11 the upper
		// tail, and 5 nothing.
		if (this.all) {
			return true;
		}
		if (this.lo) {
			if (value <= this.ll) {
				return true;
			}
		}
		if (this.ho) {
			if (value >= this.hl) {
				return true;
			}
		}
		if ((this.singleValues != null) && (this.singleValues.contains(value))) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		if (this.all) {
			return "all";
		}
		// Writes the lower tail, the entries in index order, then the upper tail; '2-5' prints
		// back as '2,3,4,5', and 'none' as an empty string.
		final StringBuffer ret = new StringBuffer();
		if (this.lo) {
			ret.append("-" + this.ll);
		}
		if (this.singleValues != null) {
			for (int i = 0; i < this.singleValues.size(); i++) {
				if (ret.length() > 0) {
					ret.append(',');
				}
				final int v = this.singleValues.get(i);
				ret.append(v);
			}
		}
		if (this.ho) {
			if (ret.length() > 0) {
				ret.append(',');
			}
			ret.append(this.hl + "-");
		}
		return ret.toString();
	}

	/**
	 * This and each IntegerSet operation below throw, so an instance can only be queried with
	 * contains and printed.
	 */
	public int size() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void add(int value) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int get(int index) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean remove(int value) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int removeFirst() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int removeLast() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int indexOf(int value) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void removeAll() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void removeElementAt(int index) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public IntegerIterator iterator() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int[] toIntArray() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int max() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void addInterval(int lowest, int highest) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void ensureCapacity(int itemCount, int itemRange) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
