/*
 * Describes a group in an entity hierarchy that holds child groups and single entities, each
 * reachable by count and index or by random-access iterator, with walker traversal; HC.addGroup
 * attaches new clusters through addSubtree.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.RAIterator;

public interface HierarchicEntityGroup extends EntityGroup {

    @SuppressWarnings("unchecked")
    RAIterator<EntityGroup> iterateSubtrees();
    
    @SuppressWarnings("unchecked")
    int getSubtreeCount();
    @SuppressWarnings("unchecked")
    EntityGroup getSubtree(int index);

    @SuppressWarnings("unchecked")
    RAIterator<Entity> iterateSingletons();
    
    @SuppressWarnings("unchecked")
    int getSingletonCount();
    Entity getSingleton(int index);

    void walk(HierarchyWalker.WalkTypes type, HierarchyWalker walker);
    
    void addSubtree(EntityGroup subtree);
    
}
