/*
 * Write side of a property value, with one setter per value type.
 */
package beldetia.clustering.backend;

import java.util.BitSet;

public interface EPropValueS {

	void setIntValue(int value);
	void setDoubleValue(double value);
	void setStringValue(String value);
	void setBitSetValue(BitSet value);
	void setValue(Object value);
}
