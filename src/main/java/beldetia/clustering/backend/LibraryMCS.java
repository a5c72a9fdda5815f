/*
 * Builds the hierarchy once import has finished, starting from one item per leaf that carries the
 * leaf's stored raw molecule, intermediate string and descriptor. In each round, findPairs offers
 * candidate pairs that share a substructure. cluster accepts these pairs greedily in sorted order,
 * using each item at most once, gives every unpaired item a one-member group, and makes the new
 * groups the next round's items. join links members to their new group, either as leaves or as
 * subtrees. DefaultMCS holds the search settings and turns search failures into "no pair".
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.SearchMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hierarchical clustering whose cluster representants are maximum common
 * substructures of their members. Round by round the items (structures, then
 * the clusters of the previous round) are joined in pairs, largest common
 * substructure first; each round is one level.
 */
public class LibraryMCS extends ClustorImpl {
    Log log = LogFactory.getLog(LibraryMCS.class);
    /**
     * Number of nearest neighbours per item whose pairing with it is tried; also printed in the
     * summary.
     */
    int lookahead = 5;
    DefaultMCS mcs = new DefaultMCS();

    public LibraryMCS(final ChemFormatFactory ff) {
        super(ff, 2);
        ff.setLeavesRequired();
        ff.setStoreDescriptors();
        ff.setStoreIntermediate();
        setStoreLeavesFirstParentID();
        setStoreClusterRepresentantDescriptor();
        setStoreClusterRepresentantIntermediate();
        setStoreFirstParentID();

        HC.Callback clusteringCB = new HC.Callback(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired) {
                super.allImportFinished(cleanupRequired);
                if (log.isDebugEnabled()) log.debug("Start LibraryMCS clustering");
                if (cleanupRequired) {
                    if (log.isErrorEnabled())
                        log.error("Unexpected recall of clustering process");
                    throw new UnsupportedOperationException();
                }
                cluster(ff);
            }
        };
        getHC().addDecorator(clusteringCB);
    }

    public void setLookahead(int lookahead) {
        this.lookahead = lookahead;
    }

    public void setMCS(DefaultMCS mcs) {
        this.mcs = mcs;
    }

    /** A structure or cluster taking part in a round. */
    static class Item {
        Entity leaf;
        EntityGroup group;
        Molecule mol;
        String smiles;
        CDescriptor desc;
    }

    /** A candidate pair and its common substructure. */
    static class Pair implements Comparable<Pair> {
        int i;
        int j;
        Molecule mcs;

        public int compareTo(Pair o) {
            // Larger substructures sort first, e.g. (0,2) with 8 atoms before (0,1) with 7; equal
            // sizes fall back to ascending i, then j, so the order is deterministic.
            if (mcs.getAtomCount() != o.mcs.getAtomCount())
                return o.mcs.getAtomCount() - mcs.getAtomCount();
            return i != o.i ? i - o.i : j - o.j;
        }
    }

    void cluster(ChemFormatFactory ff) {
        List<Item> items = new ArrayList<Item>();
        for (int i = 0; i < getHC().getTree().getLeavesCount(); i++) {
            Item it = new Item();
            it.leaf = getHC().getTree().getLeaf(i);
            it.mol = ff.getRetrieveLeaveRaw().getPropertyObject(it.leaf);
            it.smiles = ff.getRetrieveLeaveIntermediate().getPropertyObject(it.leaf);
            it.desc = ff.getRetrieveLeaveDescriptor().getDescriptor(it.leaf);
            items.add(it);
        }
        // Level 1 always receives groups, even when no pair exists, so every leaf gets a
        // first-level parent; later levels are added only when a round has at least one pair.
        int level = 1;
        while (true) {
            List<Pair> pairs = findPairs(items);
            // Every accepted pair turns two items into one, so the item count shrinks and the loop
            // ends at one item or when no two candidates share a substructure.
            if (pairs.isEmpty() && level > 1) {
                break;
            }
            if (level > 1) {
                getHC().addLevel();
            }
            if (log.isDebugEnabled()) log.debug("Level " + level + ": " + items.size() + " items, " + pairs.size() + " candidate pairs");
            boolean[] used = new boolean[items.size()];
            List<Item> next = new ArrayList<Item>();
            for (Pair p : pairs) {
                // With sorted pairs (0,2), (0,1), (3,4), the pair (0,1) is skipped because item 0
                // is already used, and item 1 goes on alone.
                if (used[p.i] || used[p.j]) continue;
                used[p.i] = true;
                used[p.j] = true;
                Item it = new Item();
                it.mol = p.mcs;
                it.smiles = p.mcs.toFormat("smiles:u");
                it.desc = getDesc().constructDescriptor(p.mcs);
                it.group = addGroup(level, "LIBMCS.CLUSTER", it.mol, it.smiles, it.desc, null);
                join(it.group, items.get(p.i));
                join(it.group, items.get(p.j));
                next.add(it);
            }
            // An unpaired item still gets a group on this level that repeats its own representant,
            // so each level covers all structures.
            for (int i = 0; i < items.size(); i++) {
                if (used[i]) continue;
                Item o = items.get(i);
                Item it = new Item();
                it.mol = o.mol;
                it.smiles = o.smiles;
                it.desc = o.desc;
                it.group = addGroup(level, "LIBMCS.CLUSTER", it.mol, it.smiles, it.desc, null);
                join(it.group, o);
                next.add(it);
            }
            items = next;
            // Only level 1 can reach this point with no pairs, because later empty rounds already
            // left at the earlier check.
            if (pairs.isEmpty()) {
                break;
            }
            level++;
        }
    }

    /**
     * Leaves are added directly and get their first-parent association; groups from an earlier
     * round become subtrees and store the parent's index in their own properties.
     */
    void join(EntityGroup g, Item member) {
        if (member.leaf != null) {
            g.add(member.leaf);
            setFirstParentAssociation(member.leaf, g);
        } else {
            g.getHierarchic().addSubtree(member.group);
            firstParent.setPropertyInt(member.group.properties(), g.getIndex());
        }
    }

    /**
     * Every item's lookahead nearest items are its candidates; returns the
     * candidate pairs that share a substructure, largest first.
     */
    List<Pair> findPairs(List<Item> items) {
        List<Pair> ret = new ArrayList<Pair>();
        boolean[][] seen = new boolean[items.size()][items.size()];
        for (int i = 0; i < items.size(); i++) {
            // d[i] stays 0, but i is never put into order, so an item is never its own candidate.
            final double[] d = new double[items.size()];
            List<Integer> order = new ArrayList<Integer>();
            for (int j = 0; j < items.size(); j++) {
                if (j == i) continue;
                d[j] = getDesc().calcDistance(items.get(i).desc, items.get(j).desc);
                // A NaN distance becomes the largest value, so such items are tried last, if at
                // all.
                if (Double.isNaN(d[j])) d[j] = Double.MAX_VALUE;
                order.add(j);
            }
            // Equal distances fall back to the lower index, so the candidate list is
            // deterministic.
            Collections.sort(order, (a, b) -> d[a] != d[b] ? Double.compare(d[a], d[b]) : a - b);
            // With 3 items and lookahead 5, each item has only 2 candidates.
            for (int c = 0; c < Math.min(lookahead, order.size()); c++) {
                int j = order.get(c);
                // Normalising to a<b lets seen skip the pair when the other item reaches it too,
                // so each pair is searched at most once.
                int a = Math.min(i, j);
                int b = Math.max(i, j);
                if (seen[a][b]) continue;
                seen[a][b] = true;
                Molecule m = mcs.find(items.get(a).mol, items.get(b).mol);
                // A missing substructure or one with no atoms gives no pair.
                if (m != null && m.getAtomCount() > 0) {
                    Pair p = new Pair();
                    p.i = a;
                    p.j = b;
                    p.mcs = m;
                    ret.add(p);
                }
            }
        }
        Collections.sort(ret);
        return ret;
    }

    @Override
    public String getShortName() {
        return "LIBMCS";
    }

    @Override
    public String getLongName() {
        return "Library MCS clustering";
    }

    @Override
    public String getClusteringSummary() {
        return "Hierarchical maximum common substructure clustering. Lookahead: " + lookahead + "; " + mcs;
    }

    /**
     * The maximum common substructure search used to build cluster representants.
     */
    public static class DefaultMCS {
        Log log = LogFactory.getLog(DefaultMCS.class);
        int minExtraFragmentSize = 3;
        SearchMode searchMode = SearchMode.FAST;
        boolean connected = true;

        public void setMinExtraFragmentSize(int minExtraFragmentSize) {
            this.minExtraFragmentSize = minExtraFragmentSize;
        }

        public void setSearchMode(SearchMode searchMode) {
            this.searchMode = searchMode;
        }

        public void setConnectedMode(boolean connected) {
            this.connected = connected;
        }

        /** The common substructure of a and b, null if there is none. */
        public Molecule find(Molecule a, Molecule b) {
            // A new searcher is built per call from the current settings; any exception is logged
            // and reported as null, which findPairs treats as no common substructure.
            try {
                return new MaxCommonSubstructure(searchMode, connected, minExtraFragmentSize).find(a, b);
            } catch (Exception e) {
                if (log.isWarnEnabled()) log.warn("MCS search failed", e);
                return null;
            }
        }

        public String toString() {
            return "searchmode=" + searchMode + "; connected=" + connected + "; mincomponentsize=" + minExtraFragmentSize;
        }
    }
}
