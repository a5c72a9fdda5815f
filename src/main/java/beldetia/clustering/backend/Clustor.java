package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.OALevelSelect;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.LDescriptor;

public interface Clustor<R,I> {
	public String getShortName();
	public String getLongName();
	public String getClusteringSummary();

	HC getHC();

	HC.RetrievePropertyObject<I> getClusterRepresentantIntermediate();
	/**
	 * Each setStore call turns on storing of the matching property, and the paired is call reports
	 * whether it is on.
	 */
	void setStoreClusterRepresentantIntermediate();
	boolean isClusterRepresentantIntermediateStored();
	
	HC.RetrievePropertyObject<R> getClusterRepresentantRaw();
	void setStoreClusterRepresentantRaw();
	boolean isClusterRepresentantRawStored();

	HC.RetrieveDescriptor getClusterRepresentantDescriptor();
	public void setStoreClusterRepresentantDescriptor();
	public boolean isClusterRepresentantDescriptorStored();
	
	HC.RetrievePropertyObject<LDescriptor> getClusterMeanDescriptor();
	public void setStoreClusterMeanDescriptor();
	boolean isClusterMeanDescriptorStored();
	
	ComparableDescriptor getDesc();

	OALevelSelect getPreferredLevel();
	
	HC.RetrievePropertyInt getFirstParentID();
	boolean isFirstParentIDStored();
	void setStoreLeavesFirstParentID();
	HC.RetrievePropertyInt getLeavesFirstParentID();
	/**
	 * Records group as the leaf's first parent. BemisMurcko calls it only when
	 * isLeavesFirstParentIDStored is true.
	 */
	void setFirstParentAssociation(Entity leaf, EntityGroup group);
	boolean isLeavesFirstParentIDStored();

}
