/*
 * Read side of a property value: typed getters, a single-bit test, and an overload taking a
 * caller's BitSet.
 */
package beldetia.clustering.backend;

import java.util.BitSet;

public interface EPropValueG {

	int getIntValue();
	double getDoubleValue();
	String getStringValue();
	BitSet getBitSetValue();
	Object getValue();
	boolean isBitSet(int index);
	void getBitSetValue(BitSet set);
	
}
