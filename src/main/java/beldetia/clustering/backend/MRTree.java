/*
 * Stores imported structures as leaf entities, but only when storeLeaves is set, and creates
 * groups over them, each backed by a new entity of the stretching group store whose properties it
 * shares. select appends each group to groups and its name to groupNames at the same position, and
 * optionally to namedGroups. importStructures streams molecules through an adder that creates the
 * leaf, hands it to the preprocessor and reports progress every batchSize molecules. toString
 * prints the groups as a forest, with subtrees under their parents. PhantomEntityGroup keeps only
 * counts and change numbers, not members.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.IteratorWithException;
import beldetia.clustering.util.RAIterator;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Storage of the imported structures (leaves) and of the groups built over them.
 * Every group is backed by one entity of the groups store: its properties are
 * that entity's properties and its index that entity's index.
 */
public class MRTree {

    Log log = LogFactory.getLog(MRTree.class);

    public static final int SELECT_EMPTY_TREENODE = 1;
    public static final int SELECT_EMPTY_ARBITRARY = 2;
    public static final int SELECT_EMPTY_PHANTOM = 3;

    private final boolean storeLeaves;
    private final StoreIO leaves = new StoreIO();
    /**
     * Each select call adds exactly one entity here, and the new group is built on that entity's
     * properties.
     */
    private final StretchingEntityStore groupStore = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, 0);
    private final Vector<EntityGroup> groups = new Vector<EntityGroup>();
    /**
     * Kept in step with groups: element k names the k-th selected group, duplicates and nulls
     * included.
     */
    private final Vector<String> groupNames = new Vector<String>();
    private final Map<String, EntityGroup> namedGroups = new HashMap<String, EntityGroup>();
    /**
     * Read only when importStructures starts, so changing it during an import has no effect on
     * that import.
     */
    private int batchSize = 1000;

    public interface Preprocessor<T> {
        void processNewNode(MRTree tree, Entity node, Entity rawnode, T raw);
    }

    /**
     * @param indexStorage groups keep leaf indices in any case
     * @param verifyProps properties are not verified by this tree
     * @param storeLeaves store the imported structures as leaves
     */
    public MRTree(boolean indexStorage, boolean verifyProps, boolean storeLeaves) {
        if (log.isDebugEnabled()) log.debug("Construct. storeLeaves=" + storeLeaves);
        this.storeLeaves = storeLeaves;
    }

    /**
     * Creates a new empty group of the given kind; a registered name can be
     * looked up with getGroup(String).
     */
    public EntityGroup select(int kind, boolean register, String name) {
        Entity e = groupStore.add();
        EntityProperties p = e.properties();
        // Tree-node and arbitrary groups get the leaf store only when leaves are stored, and null
        // otherwise.
        EntityStore ls = storeLeaves ? leaves.getStore() : null;
        EntityGroup g;
        switch (kind) {
            case SELECT_EMPTY_TREENODE:
                g = new TreeNodeEntityGroup(ls, p);
                break;
            case SELECT_EMPTY_ARBITRARY:
                g = new ArbitraryEntityGroup(ls, p);
                break;
            case SELECT_EMPTY_PHANTOM:
                g = new PhantomEntityGroup(p);
                break;
            default:
                throw new IllegalArgumentException("Unknown selection " + kind);
        }
        groups.add(g);
        groupNames.add(name);
        // With duplicate names, the first registered group keeps the name; later groups with that
        // name stay in groups and groupNames but are not reachable through getGroup(String).
        if (register && !namedGroups.containsKey(name)) {
            namedGroups.put(name, g);
        }
        if (log.isTraceEnabled()) log.trace("Group " + name + " selected, index " + e.getIndex());
        return g;
    }

    public EntityGroup getGroup(String name) {
        return namedGroups.get(name);
    }

    /**
     * The index is the position in selection order, so the first select call is index 0; an index
     * out of range makes the Vector throw.
     */
    public EntityGroup getGroup(int index) {
        return groups.get(index);
    }

    public StoreProperties getLeavesProperties() {
        return leaves.getStore().properties();
    }

    public StoreProperties getGroupsProperties() {
        return groupStore.properties();
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getLeavesCount() {
        // Returns 0 when leaves are not stored, even though the leaf store object exists.
        return storeLeaves ? leaves.getStore().size() : 0;
    }

    public Entity getLeaf(int i) {
        return leaves.getStore().getEntity(i);
    }

    /**
     * Reads the input; for each structure makes the leaf (when leaves are stored)
     * and hands it to the preprocessor. progress is told every batch and at the end.
     * @return the number of structures read
     */
    public int importStructures(IteratorWithException<Molecule, IOException> input, final boolean storeRaw,
            final Preprocessor<Molecule> pproc, StoreIO.AddMoleculeNode progress) throws IOException {
        StoreIO.DefaultAddMoleculeNode adder = new StoreIO.DefaultAddMoleculeNode() {
            @Override
            public void addNode(Molecule m, StoreIO io) {
                // When leaves are not stored, e stays null, so the preprocessor gets null as both
                // node and rawnode and sees only the molecule.
                Entity e = null;
                if (storeLeaves) {
                    e = io.addEntity();
                    io.setRawProperties(m, e, true, storeRaw);
                }
                pproc.processNewNode(MRTree.this, e, e, m);
                // rdct counts molecules since the last callback and is reset on reaching
                // partialCallbackCount. With a count of 1000, the callback fires after the 1000th,
                // 2000th and later molecules.
                if (partialCallback != null && ++rdct >= partialCallbackCount) {
                    rdct = 0;
                    partialCallback.importFinished(io);
                }
            }
        };
        adder.setPartialCallback(progress, batchSize);
        return leaves.addMolecules(input, adder);
    }

    public void toString(StringBuffer sb, int indent, int depth) {
        // First pass: collect every direct subtree of every hierarchic group, so the second pass
        // starts printing only from groups that are no one's child.
        Set<EntityGroup> children = new HashSet<EntityGroup>();
        for (EntityGroup g : groups) {
            if (g.isHierarchic()) {
                for (int i = 0; i < g.getHierarchic().getSubtreeCount(); i++) {
                    children.add(g.getHierarchic().getSubtree(i));
                }
            }
        }
        sb.append("Leaves: ").append(getLeavesCount()).append(" Groups: ").append(groups.size()).append('\n');
        for (EntityGroup g : groups) {
            if (!children.contains(g)) {
                append(sb, g, 0, indent, depth);
            }
        }
    }

    private void append(StringBuffer sb, EntityGroup g, int level, int indent, int depth) {
        // Indent is level times indent spaces; for example, level 2 with indent 3 gives 6 spaces.
        for (int i = 0; i < level * indent; i++) {
            sb.append(' ');
        }
        // The name is looked up by g.getIndex(), so this relies on the group-store entity index
        // matching the group's position in groupNames.
        sb.append(groupNames.get(g.getIndex())).append(" index: ").append(g.getIndex()).append(" size: ").append(g.size()).append('\n');
        // The group's own line is always printed, and children only while level + 1 < depth. Depth
        // 1 shows roots only, depth 2 roots and their direct subtrees.
        if (g.isHierarchic() && level + 1 < depth) {
            for (int i = 0; i < g.getHierarchic().getSubtreeCount(); i++) {
                append(sb, g.getHierarchic().getSubtree(i), level + 1, indent, depth);
            }
        }
    }

    /**
     * A group of leaves that are not stored: it only counts what is added and removed.
     */
    static class PhantomEntityGroup implements EntityGroup {
        private final EntityProperties p;
        private Events.DefaultGroupEventHandler geh = null;
        /**
         * Adds minus removes; membership is not tracked, so remove always decrements and reports
         * true.
         */
        private int size = 0;
        /**
         * Bumped on every add and remove. For example, add, add, remove leaves size 1 and cc 3.
         */
        private int cc = 0;
        private boolean released = false;

        PhantomEntityGroup(EntityProperties p) {
            this.p = p;
        }

        public int getIndex() {
            return p.indexOfEntity();
        }

        public void add(Entity e) {
            size++;
            cc++;
            // Listeners are notified only if getEventHandler was called before; until then changes
            // just update the counters.
            if (geh != null) geh.entityAddedOrRemoved(this, e, true);
        }

        public boolean remove(Entity e) {
            size--;
            cc++;
            if (geh != null) geh.entityAddedOrRemoved(this, e, false);
            return true;
        }

        public boolean contains(Entity e) {
            // No members are stored, so membership, element and property-group queries all throw;
            // isGetSupported reports false for this.
            throw new UnsupportedOperationException("Phantom group");
        }

        public Events.GroupEventHandler getEventHandler() {
            // The handler is created lazily on first request and reused afterwards.
            if (geh == null) geh = new Events.DefaultGroupEventHandler(this);
            return geh;
        }

        public void releaseEntityGroup() {
            if (geh != null) {
                geh.entityGroupReleased(this);
                // Listeners hear of the release before the handler itself is released.
                geh.releaseHandler();
            }
            released = true;
        }

        public boolean isReleased() {
            return released;
        }

        public IntPropertyGroup getIntPropertyGroup(int i) {
            throw new UnsupportedOperationException("Phantom group");
        }

        public DoublePropertyGroup getDoublePropertyGroup(int i) {
            throw new UnsupportedOperationException("Phantom group");
        }

        public BitSetPropertyGroup getBitSetPropertyGroup(int i) {
            throw new UnsupportedOperationException("Phantom group");
        }

        public ObjectPropertyGroup getObjectPropertyGroup(int i) {
            throw new UnsupportedOperationException("Phantom group");
        }

        public EntityProperties properties() {
            return p;
        }

        public RAIterator<Entity> iterator() {
            // The iterator yields nothing even when size is greater than 0, because no entities
            // are kept.
            return ArbitraryEntityGroup.emptyRAIterator(this, false);
        }

        public boolean isHierarchic() {
            return false;
        }

        public HierarchicEntityGroup getHierarchic() {
            return null;
        }

        public int size() {
            return size;
        }

        public Entity get(int index) {
            throw new UnsupportedOperationException("Phantom group");
        }

        public int indexOf(Entity o) {
            throw new UnsupportedOperationException("Phantom group");
        }

        public int getCC() {
            return cc;
        }

        public boolean isGetSupported() {
            return false;
        }

        public String toString() {
            return ArbitraryEntityGroup.toString(this);
        }
    }
}
