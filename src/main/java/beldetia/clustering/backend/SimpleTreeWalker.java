/*
 * Walks a hierarchic entity group depth-first in preorder, reporting every group and entity to a
 * HierarchyWalker together with the root and a depth counted from the root. walk is the entry
 * point; the private constructor does the traversal and the instance is discarded. Each group is
 * visited, then descent is called, then its subtrees and finally its entities are visited one
 * level deeper, and ascend closes the group. This pairs every descent with one ascend. Postorder
 * walks throw UnsupportedOperationException.
 */
package beldetia.clustering.backend;

import java.util.Iterator;

public class SimpleTreeWalker {
    private SimpleTreeWalker(HierarchyWalker.WalkTypes type, HierarchicEntityGroup root, HierarchyWalker walker) {
        switch(type) {
            case PREORDER:
                preorderWalk(root, root, 0, walker);
                break;
            case POSTORDER:
                throw new UnsupportedOperationException();
        } // switch type
    } // ctor

    /**
     * For a root holding a subgroup with entity e plus a singleton s, the callbacks are
     * visit(root,0), descent, visit(sub,1), descent, visit(e,2), ascend, visit(s,1), ascend.
     */
    private void preorderWalk(HierarchicEntityGroup root, EntityGroup toVisit, int toVisitDFromRoot, HierarchyWalker walker) {
        if (toVisit instanceof HierarchicEntityGroup) {
            // A hierarchic group is passed both as a plain group and as a hierarchic group; a
            // plain group gets null in the hierarchic slot, and the entity slot is null for every
            // group visit.
            walker.visitNode(toVisit, (HierarchicEntityGroup)toVisit, null, root, toVisitDFromRoot);
        } else {
            walker.visitNode(toVisit, null, null, root, toVisitDFromRoot);
        } // toVisit is a branch or a leaf
        walker.descent();
        if (toVisit instanceof HierarchicEntityGroup) {
            for (Iterator<EntityGroup> subtreeIterator = ((HierarchicEntityGroup)toVisit).iterateSubtrees();
            subtreeIterator.hasNext();) {
                preorderWalk(root, subtreeIterator.next(), toVisitDFromRoot+1, walker);
            }
        }
        // singletons of a hierarchic group, all entities of a plain group
        Iterator<Entity> entityIterator = null;
        // Hierarchic groups report only their singletons here, since their other members are
        // reached through the subtrees, while a plain group reports all its entities.
        if (toVisit instanceof HierarchicEntityGroup) {
            entityIterator = ((HierarchicEntityGroup)toVisit).iterateSingletons();
        } else {
            entityIterator = toVisit.iterator();
        }
        for (;entityIterator.hasNext();) {
            walker.visitNode(null, null, entityIterator.next(), root, toVisitDFromRoot+1);
        }
        walker.ascend();
    }

    public static void walk(HierarchyWalker.WalkTypes type, HierarchicEntityGroup root, HierarchyWalker walker) {
        new SimpleTreeWalker(type,  root,  walker);
    }


} // class SimpleTreeWalker
