package beldetia.clustering.backend;

import java.util.BitSet;

/**
 * 
 * The implementations behavior is undefined for EntityGroup instances which have non binong BitSet-s as Entity properties. 
 * An usual implementation collects information, whether the n'th bit is set or not in (some) entities
 * in the group. AND means all entites has the bit set, OR means at least one entity has the bit set.
 * SetBitCount gives the exact number of group elements with bits set.
 * This information makes possible to check similarity or/and inclusion with an another group,
 * when both have BitSetPropertyGroup implementations.
 */
public interface BitSetPropertyGroup  {
	BitSet getAND();
	BitSet getOR();
	int[] getSetBitCount(); 
}
