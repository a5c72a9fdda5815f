package beldetia.clustering.server.clustorServer;

import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityGroup;
import beldetia.clustering.backend.HC;
import beldetia.clustering.backend.HierarchicEntityGroup;
import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.Filter;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RandomAccess;
import beldetia.clustering.util.SimpleRAIterator;

class GroupCache {
    private HC hc;

    /**
     * groups not filtered, retaining natural order
     */
    private static final int TYPE_ALL_NATURAL = 0;

    /**
     * groups not filtered, ordered by leavecount DESCENDINGLY
     */
    private static final int TYPE_ALL_DESC_LEAVESIZE = 1;

    /**
     * groups not filtered, ordered by leavecount ASCENDINGLY
     */
    private static final int TYPE_ALL_ASC_LEAVESIZE = 2;

    /**
     * groups filtered, retaining natural order
     */
    private static final int TYPE_NOSINGLETONS_NATURAL = 3;

    /**
     * groups filtered, ordered by leavecount DESCENDINGLY
     */
    private static final int TYPE_NOSINGLETONS_DESC_LEAVESIZE = 4;

    /**
     * groups filtered, ordered by leavecount ASCENDINGLY
     */
    private static final int TYPE_NOSINGLETONS_ASC_LEAVESIZE = 5;

    /**
     * filtered, retaining natural order
     */
    private static final int TYPE_SINGLETONS = 6;

    /**
     * for bottom level holds:
     *0,1,2,3,4,5,6
     */
    private static final int TYPES_BOTTOMLEVEL = 7;

    /**
     * groups not filtered, ordered by subtree count DESCENDINGLY
     */
    private static final int TYPE_ALL_DESC_SUBTREECOUNT = TYPES_BOTTOMLEVEL; // 7

    /**
     * groups not filtered, ordered by subtree count ASCENDINGLY
     */
    private static final int TYPE_ALL_ASC_SUBTREECOUNT = TYPES_BOTTOMLEVEL + 1; // 8

    /**
     * groups filtered, ordered by subtree count DESCENDINGLY
     */
    private static final int TYPE_NOSINGLETONS_DESC_SUBTREECOUNT = TYPES_BOTTOMLEVEL + 2; // 9

    /**
     * groups filtered, ordered by subtree count ASCENDINGLY
     */
    private static final int TYPE_NOSINGLETONS_ASC_SUBTREECOUNT = TYPES_BOTTOMLEVEL + 3; // 10

    /**
     * for upper levels holds:
     *0,1,2,3,4,5,6, 7,8,9,10, 
     */
    private static final int TYPES_UPPERLEVELS = TYPES_BOTTOMLEVEL + 4; // 11

    RAIterator<Entity> leaveLevel;
    RAIterator<EntityGroup>[] bottomLevels;
    RAIterator<EntityGroup>[][] upperLevels;

    /**
     * levels of the cached tree
     */
    int levels;

    /**
     * levels 0 and 1 refer to tree leaves and the bottom level
     */
    GroupCache(HC hc) {
        this.hc = hc;
        this.levels = hc.getLevelCount();
        bottomLevels = new RAIterator[TYPES_BOTTOMLEVEL];
        upperLevels = new RAIterator[levels - 2][TYPES_UPPERLEVELS];
        leaveLevel = new SimpleRAIterator<Entity>(
                             new RandomAccess<Entity>() {
                                  public int size() {
                                      return GroupCache.this.hc.getLeavesCount();
                                  }
                                  public Entity get(int index) {
                                      return GroupCache.this.hc.getTree().getLeaf(index);
                                  }
                                  public int indexOf(Entity element) {
                                      return element.getIndex();
                                  }
                                  public int getCC() {
                                      return 0;
                                  }
                                  public boolean isGetSupported() {
                                      return true;
                                  }
                             }
                         );
    }

    /**
     *  <ul>
     *    <li>level 0: leaf level
     *    <li>level 1: bottom level
     *    <li>level 2-n-2: intermediate levels (increase in abstraction)
     *    <li>level n-1: top level
     *  </ul>
     */
    public int getLevelCount() {
        return levels;
    }

    static final Filter<EntityGroup> FILTER_SINGLETONGROUP = new Filter<EntityGroup>() {
        public boolean match(EntityGroup t) {
            return t.size() == 1;
        }
    };

    static final Filter<EntityGroup> FILTER_NONSINGLETONGROUP = new Filter<EntityGroup>() {
        public boolean match(EntityGroup t) {
            return t.size() > 1;
        }
    };

    static final Comparator<EntityGroup> COMPARATOR_ASCENDING_LEAVESIZE = new Comparator<EntityGroup>() {
        public boolean isGreater(EntityGroup t1, EntityGroup t2) {
            return t1.size() > t2.size();
        }
    };

    static final Comparator<EntityGroup> COMPARATOR_DESCENDING_LEAVESIZE = new Comparator<EntityGroup>() {
        public boolean isGreater(EntityGroup t1, EntityGroup t2) {
            return t1.size() < t2.size();
        }
    };

    static final Comparator<EntityGroup> COMPARATOR_ASCENDING_SUBTREECOUNT = new Comparator<EntityGroup>() {
        public boolean isGreater(EntityGroup t1, EntityGroup t2) {
            HierarchicEntityGroup h1 = t1.getHierarchic();
            HierarchicEntityGroup h2 = t2.getHierarchic();
            if ((h1 == null) || (h2 == null))
                return false;
            return (h1.getSubtreeCount() > h2.getSubtreeCount());
        }
    };

    static final Comparator<EntityGroup> COMPARATOR_DESCENDING_SUBTREECOUNT = new Comparator<EntityGroup>() {
        public boolean isGreater(EntityGroup t1, EntityGroup t2) {
            HierarchicEntityGroup h1 = t1.getHierarchic();
            HierarchicEntityGroup h2 = t2.getHierarchic();
            if ((h1 == null) || (h2 == null))
                return false;
            return (h1.getSubtreeCount() < h2.getSubtreeCount());
        }
    };

    /**
     * <p>Get a filtered and/or sorted group list.
     * <p><b>Caution:</b> Don't modify the returned list!!
     * <pre>
     * BOTTOM level
     *
     * 0: not filtered, retaining natural order
     * 1: not filtered, ordered by leavecount DESCENDINGLY
     * 2: not filtered, ordered by leavecount ASCENDINGLY
     * 3: filtered, retaining natural order
     * 4: filtered, ordered by leavecount DESCENDINGLY
     * 5: filtered, ordered by leavecount ASCENDINGLY
     * 6: filtered, retaining natural order
     *
     * UPPER level
     *
     * 0: not filtered, retaining natural order
     * 1: not filtered, ordered by leavecount DESCENDINGLY
     * 2: not filtered, ordered by leavecount ASCENDINGLY
     * 3: filtered, retaining natural order
     * 4: filtered, ordered by leavecount DESCENDINGLY
     * 5: filtered, ordered by leavecount ASCENDINGLY
     * 6: filtered, retaining natural order
     * 7: not filtered, ordered by subtreeCount DESCENDINGLY
     * 8: not filtered, ordered by subtreeCount ASCENDINGLY
     * 9: filtered, ordered by subtreeCount DESCENDINGLY
     * 10: filtered, ordered by subtreeCount ASCENDINGLY
     *
     * </pre>
     *
     * @param level tree level, 1 for the bottom level
     * @param ftype filter type
     * @return the cached group list
     */
    public RAIterator<EntityGroup> getFilteredGroup(int level, int ftype) {
        if ((level <= 0) || (level >= getLevelCount()))
            throw new IndexOutOfBoundsException("Invalid level "+level);
        if (ftype < 0)
            throw new IndexOutOfBoundsException("Invalid filter type "+ftype);

        if ((level == 1) && (ftype >= TYPES_BOTTOMLEVEL))
            throw new IndexOutOfBoundsException("Invalid filter type for bottom level "+ftype);
        if ((level > 1) && (ftype >= TYPES_UPPERLEVELS))
            throw new IndexOutOfBoundsException("Invalid filter type "+ftype);


        if (level == 1) {
            if (bottomLevels[ftype] == null) {
                Filter<EntityGroup> filter = null;
                Comparator<EntityGroup> comparator = null;
                switch (ftype) {
                case TYPE_ALL_NATURAL:
                    break;
                case TYPE_ALL_DESC_LEAVESIZE:
                    comparator = COMPARATOR_DESCENDING_LEAVESIZE;
                    break;
                case TYPE_ALL_ASC_LEAVESIZE:
                    comparator = COMPARATOR_ASCENDING_LEAVESIZE;
                    break;
                case TYPE_NOSINGLETONS_NATURAL:
                    filter = FILTER_NONSINGLETONGROUP;
                    break;
                case TYPE_NOSINGLETONS_DESC_LEAVESIZE:
                    comparator = COMPARATOR_DESCENDING_LEAVESIZE;
                    filter = FILTER_NONSINGLETONGROUP;
                    break;
                case TYPE_NOSINGLETONS_ASC_LEAVESIZE:
                    comparator = COMPARATOR_ASCENDING_LEAVESIZE;
                    filter = FILTER_NONSINGLETONGROUP;
                    break;
                case TYPE_SINGLETONS:
                    filter = FILTER_SINGLETONGROUP;
                    break;
                default:
                    break;
                }
                bottomLevels[ftype] = hc.getGroups(1, comparator, filter);
            }
            return bottomLevels[ftype];
        } else {
            if (upperLevels[level - 2][ftype] == null) {    // level starts from 0 if leaves
                Filter<EntityGroup> filter = null;
                Comparator<EntityGroup> comparator = null;
                switch (ftype) {
                case TYPE_ALL_NATURAL:
                    break;
                case TYPE_ALL_DESC_LEAVESIZE:
                    comparator = COMPARATOR_DESCENDING_LEAVESIZE;
                    break;
                case TYPE_ALL_ASC_LEAVESIZE:
                    comparator = COMPARATOR_ASCENDING_LEAVESIZE;
                    break;
                case TYPE_NOSINGLETONS_NATURAL:
                    filter = FILTER_NONSINGLETONGROUP;
                    break;
                case TYPE_NOSINGLETONS_DESC_LEAVESIZE:
                    comparator = COMPARATOR_DESCENDING_LEAVESIZE;
                    filter = FILTER_NONSINGLETONGROUP;
                    break;
                case TYPE_NOSINGLETONS_ASC_LEAVESIZE:
                    comparator = COMPARATOR_ASCENDING_LEAVESIZE;
                    filter = FILTER_NONSINGLETONGROUP;
                    break;
                case TYPE_SINGLETONS:
                    filter = FILTER_SINGLETONGROUP;
                    break;
                case TYPE_ALL_DESC_SUBTREECOUNT:
                    comparator = COMPARATOR_DESCENDING_SUBTREECOUNT;
                    break;
                case TYPE_ALL_ASC_SUBTREECOUNT:
                    comparator = COMPARATOR_ASCENDING_SUBTREECOUNT;
                    break;
                case TYPE_NOSINGLETONS_DESC_SUBTREECOUNT:
                    comparator = COMPARATOR_DESCENDING_SUBTREECOUNT;
                    filter = FILTER_NONSINGLETONGROUP;
                    break;
                case TYPE_NOSINGLETONS_ASC_SUBTREECOUNT:
                    comparator = COMPARATOR_ASCENDING_SUBTREECOUNT;
                    filter = FILTER_NONSINGLETONGROUP;
                    break;
                default:
                    break;
                }
                upperLevels[level - 2][ftype] = hc.getGroups(level, comparator, filter);
            }
            return upperLevels[level - 2][ftype];
        }
    }
}
