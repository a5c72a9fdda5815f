/*
 * A tree node that groups entities. It holds entities added directly in a lazily created singleton
 * group, and child subtrees split into nested tree nodes and other leaf groups. The total size is
 * cached, and it listens to change events from each child and from the singleton group. Those
 * events adjust the cached size and are forwarded to this node's own listeners. Positions run over
 * the singletons first, then the subtrees in getSubtree order. The cc counter is bumped on each
 * mutation or event. Once released, mutators, property access and subtree access throw.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.Filter;
import beldetia.clustering.util.IntStat;
import beldetia.clustering.util.IterateAccess;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RandomAccess;
import beldetia.clustering.util.SimpleRAIterateAccess;
import beldetia.clustering.util.SimpleRAIterator;

import java.util.Vector;

public class TreeNodeEntityGroup implements HierarchicEntityGroup, Events.EntityGroupChangeListener {

    private EntityStore s = null;
    private EntityProperties p = null;
    /**
     * Cached total over singletons and all subtrees. It is never recomputed; only addSubtree and
     * the listener callbacks change it.
     */
    private int size = 0;
    /**
     * Subtrees that are not TreeNodeEntityGroup; created on the first such addSubtree.
     */
    private Vector<EntityGroup> leaves = null;
    private Vector<TreeNodeEntityGroup> innerchildren = null;
    /**
     * Holds entities passed to add; created on first add with null properties.
     */
    private ArbitraryEntityGroup singletons = null;
    private Events.DefaultGroupEventHandler geh = null;
    private boolean released = false;
    private boolean checkOnAddition = false;
    /**
     * Starts true and turns false for good once any added subtree lacks get support. The singleton
     * group does not affect it.
     */
    private boolean getSupported = true;
    /**
     * Change counter returned by getCC, which the subtree iterators below pass on to their
     * wrappers.
     */
    private int cc = 0;


    public TreeNodeEntityGroup(EntityStore s, EntityProperties p) {
        this.s = s;
        this.p = p;
    }

    @Override
    public int getIndex() {
        return p.indexOfEntity();
    }

    @Override
    public void addSubtree(EntityGroup subtree) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        // Nested tree nodes and other groups go to separate lists. getSubtree indexes the nested
        // nodes before the leaves whatever the order they were added in.
        if (subtree instanceof TreeNodeEntityGroup) {
            if (innerchildren == null) {
                innerchildren = new Vector<TreeNodeEntityGroup>();
            }
            innerchildren.add((TreeNodeEntityGroup) subtree);
        } else {
            if (leaves == null) {
                leaves = new Vector<EntityGroup>();
            }
            leaves.add(subtree);
        }
        // Registering here lets later changes inside the subtree reach entityAddedOrRemoved and
        // keep size current.
        subtree.getEventHandler().addGroupChangedListener(this);
        // The subtree's size at this moment is added once; later growth or shrinkage arrives
        // through the listener.
        size += subtree.size();
        if (getSupported && !subtree.isGetSupported()) {
            getSupported = false;
        }
        cc++;
        if (geh != null) {
            // Listeners see this node as the group and the whole subtree as the change.
            geh.entityAddedOrRemoved(this, subtree, true);
        }
    }

    @Override
    public RAIterator<Entity> iterator() {
        return ArbitraryEntityGroup.iterator(this);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Entity get(int n) {
        // The check uses the cached size, so a stale cache can reject a valid index.
        if (n < 0 || n >= size()) {
            throw new IndexOutOfBoundsException();
        }

        // siz is a running offset: singletons occupy [0, singletonCount), then each subtree in
        // turn. Example: 2 singletons and subtrees of sizes 3 and 4 give get(4), which falls in
        // the first subtree (offsets 2..4) as its get(2).
        int siz = getSingletonCount();
        Entity ret = null;
        if (n < siz) {
            ret = getSingleton(n);
        }
        // There is no early exit, so siz ends as the summed size of all parts and can be checked
        // against the cache.
        for (int i = 0; i < this.getSubtreeCount(); i++) {
            int ss = getSubtree(i).size();
            if (siz <= n && siz + ss > n) {
                ret = getSubtree(i).get(n - siz);
            }
            siz += ss;
        }
        // A mismatch means the cached size disagrees with the children, so the lookup is rejected.
        if (siz != size()) {
            throw new IndexOutOfBoundsException();
        }
        return ret;
    }

    @Override
    public void add(Entity e) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        // size is not incremented here; the count reaches size only if the singleton group reports
        // the addition to the listener registered below.
        if (singletons == null) {
            singletons = new ArbitraryEntityGroup(s, null);
            singletons.getEventHandler().addGroupChangedListener(this);
        }
        cc++;
        singletons.add(e);
    }

    @Override
    public boolean remove(Entity e) {
        // The group that owns the entity does the removal. Nested tree nodes recurse through their
        // own find and remove.
        EntityGroup g = find(e);
        if (g == null) {
            return false;
        }

        boolean ret = (g.remove(e));
        // find said the group contains the entity, so a failed removal there means the structure
        // is inconsistent.
        if (!ret) {
            throw new UnsupportedOperationException("Consistency error");
        }
        cc++;
        return ret;
    }

    @Override
    public boolean contains(Entity e) {
        return find(e) != null;
    }

    /**
     * Searches the singletons, then nested nodes, then leaves, and returns the first group that
     * contains the entity, or null.
     */
    private EntityGroup find(Entity e) {
        if (singletons != null && singletons.contains(e)) {
            return singletons;
        }

        if (innerchildren != null) {
            for (EntityGroup g : innerchildren) {
                if (g.contains(e)) {
                    return g;
                }
            }
        }
        if (leaves != null) {

            for (EntityGroup g : leaves) {
                if (g.contains(e)) {
                    return g;
                }
            }
        }

        return null;
    }

    @Override
    public void releaseEntityGroup() {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        // Each child is detached before it is released. Otherwise its release notice would reach
        // this node's entityGroupReleased, which throws. A second release of this node throws too.
        if (innerchildren != null) {
            for (TreeNodeEntityGroup tn : innerchildren) {
                tn.getEventHandler().removeGroupChangedListener(this);
                tn.releaseEntityGroup();
            }
        }
        if (leaves != null) {
            for (EntityGroup cg : leaves) {
                cg.getEventHandler().removeGroupChangedListener(this);
                cg.releaseEntityGroup();
            }
        }
        if (singletons != null) {
            singletons.getEventHandler().removeGroupChangedListener(this);
            singletons.releaseEntityGroup();
        }
        if (geh != null) {
            geh.entityGroupReleased(this);
        }
        // Set only after every child and the listeners have been handled.
        released = true;

    }

    @Override
    public IntPropertyGroup getIntPropertyGroup(int iPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DoublePropertyGroup getDoublePropertyGroup(int dPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BitSetPropertyGroup getBitSetPropertyGroup(int bPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ObjectPropertyGroup getObjectPropertyGroup(int oPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Events.GroupEventHandler getEventHandler() {
        // Created on first request; until then, addSubtree and the callbacks forward nothing.
        if (geh == null) {
            geh = new Events.DefaultGroupEventHandler(this);
        }
        return geh;
    }

    @Override
    public void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        if (added) {
            // Adjusts by one entity. The source group g, not this node, is forwarded, so listeners
            // higher up see where the change really happened.
            size++;
        } else {
            size--;
        }
        cc++;
        if (geh != null) {
            geh.entityAddedOrRemoved(g, e, added);
        }
    }

    @Override
    public void entityAddedOrRemoved(EntityGroup g, EntityGroup ear, boolean added) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        // Adjusts by the whole group's size. For example, a subtree of 5 added anywhere below
        // shifts this node's size by 5.
        if (added) {
            size += ear.size();
        } else {
            size -= ear.size();
        }
        cc++;
        if (geh != null) {
            geh.entityAddedOrRemoved(g, ear, added);
        }
    }

    @Override
    public void entityGroupReleased(EntityGroup g) {
        // Child groups may only be released through this node's releaseEntityGroup, which removes
        // the listener first, so any notice here counts as an error.
        throw new UnsupportedOperationException("Child group released before parent");
    }

    @Override
    public EntityProperties properties() {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }

        if (p == null) {
            throw new UnsupportedOperationException();
        }
        return p;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public String toString() {
        return ArbitraryEntityGroup.toString(this);
    }

    @Override
    public int getSubtreeCount() {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        int ret = 0;
        if (innerchildren != null) {
            ret += innerchildren.size();
        }
        if (leaves != null) {
            ret += leaves.size();
        }
        return ret;
    }

    /**
     * Records each subtree's size; the singleton count is passed first, through the two-argument
     * addValue, only when countSingletons is set.
     */
    public IntStat getSubtreeSizeStat(boolean countSingletons) {
        IntStat ret = new IntStat();
        if (countSingletons) {
            ret.addValue(0, getSingletonCount());
        }
        for (int i = 0; i < getSubtreeCount(); i++) {
            EntityGroup gi = getSubtree(i);
            ret.addValue(gi.size());
        }
        return ret;
    }

    @Override
    public EntityGroup getSubtree(int i) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        // Indices below the nested-node count select nested nodes; the rest map onto leaves.
        // Example: 2 nested nodes and 3 leaves give i=3 as leaves.get(1).
        if (innerchildren == null) {
            return leaves.get(i);
        } else if (i < innerchildren.size()) {
            return innerchildren.get(i);
        } else {
            return leaves.get(i - innerchildren.size());
        }
    }

    @Override
    public int getCC() {
        return cc;
    }

    public RAIterator<EntityGroup> iterateSubtrees(Comparator<EntityGroup> comp) {
        return iterateSubtrees(comp, null);
    }
    
    /**
     * A null filter accepts every subtree; comp is handed to SimpleRAIterateAccess unchanged.
     */
    public RAIterator<EntityGroup> iterateSubtrees(Comparator<EntityGroup> comp, final Filter<EntityGroup> filt) {
        return new SimpleRAIterateAccess<>(new IterateAccess<EntityGroup>() {

            // Next subtree position to examine; reset returns it to 0.
            int pos = 0;

            @Override
            public int getCC() {
                return TreeNodeEntityGroup.this.getCC();
            }

            @Override
            public EntityGroup fetchNext() {
                // getSubtreeCount is re-read each step, so subtrees added during iteration are
                // still reached. Returning null signals the end.
                while (pos < getSubtreeCount()) {
                    EntityGroup ret = TreeNodeEntityGroup.this.getSubtree(pos++);
                    if (filt == null || filt.match(ret)) {
                        return ret;
                    }
                }
                return null;
            }


            @Override
            public void reset() {
                pos = 0;
            }
        }, comp);
    }

    @Override
    public RAIterator<EntityGroup> iterateSubtrees() {
        
        // A live positional view over getSubtree, not a copy; its getCC is this node's counter.
        return new SimpleRAIterator<EntityGroup>(new RandomAccess<EntityGroup>() {

            @Override
            public int size() {
                return TreeNodeEntityGroup.this.getSubtreeCount();
            }

            @Override
            public EntityGroup get(int i) {
                return TreeNodeEntityGroup.this.getSubtree(i);
            }

            @Override
            public int getCC() {
                return TreeNodeEntityGroup.this.getCC();
            }

            @Override
            public int indexOf(EntityGroup e) {
                return SimpleRAIterator.naiveIndexOf(this, e);
            }

            @Override
            public boolean isGetSupported() {
                return true;
            }
        });
    }

    @Override
    public RAIterator<Entity> iterateSingletons() {
        if (singletons == null) {

            // The singleton group does not exist before the first add, so an empty iterator stands
            // in.
            return ArbitraryEntityGroup.emptyRAIterator(this, true);
        } else {
            return singletons.iterator();
        }
    }

    @Override
    public void walk(HierarchyWalker.WalkTypes walkType, HierarchyWalker w) {
        SimpleTreeWalker.walk(walkType, this, w);
    }

    @Override
    public int getSingletonCount() {
        if (singletons == null) {
            return 0;
        } else {
            return singletons.size();
        }
    }

    @Override
    public Entity getSingleton(int i) {
        return singletons.get(i);
    }

    @Override
    public int indexOf(Entity e) {
        return SimpleRAIterator.naiveIndexOf(this, e);
    }

    @Override
    public boolean isGetSupported() {
        // Reflects subtrees only; singletons are not considered.
        return getSupported;
    }

    @Override
    public boolean isHierarchic() {
        return true;
    }

    @Override
    public HierarchicEntityGroup getHierarchic() {
        return this;
    }
}
