/*
 * Declares the callbacks a hierarchy walk invokes for each node and whenever it changes levels or
 * groups.
 */
package beldetia.clustering.backend;

public interface HierarchyWalker {
   
	/**
	 * Parent-before-children and children-before-parent visiting orders.
	 */
	public static enum WalkTypes {
        PREORDER, POSTORDER,
    }
    
    void visitNode(EntityGroup thisGroup, HierarchicEntityGroup parentGroup, 
            Entity thisNode, HierarchicEntityGroup thisNodeGroup, int index);
    void descent();
    void nextGroup();
    void ascend();
}
