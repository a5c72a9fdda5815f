/*
 * Describes a property: type, name, per-type index and bit-set width.
 */
package beldetia.clustering.backend;

public interface EPropDesc {

	PropertyTypes getType();
	String getName();
	int getBitSetBitCount();
	int getPropertyIndex();
}
