/*
 * Output action that writes the clusters of one hierarchy level through a Format to a print
 * stream. The constructor reads up to three parameters: a format name, an output name that
 * defaults to "-", and a semicolon-separated list of options for size order, size and id filters
 * and a level phrase. setupClustor makes the clusterer store intermediate representants and, if no
 * level phrase was given, takes the clusterer's preferred level. perform then resolves that level
 * against the hierarchy's level count, walks its groups in the chosen order, prints each group
 * that passes both filters and closes the stream.
 */
package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.EntityGroup;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RangeIntegerSet;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAWrClus implements OutputAction {
    Log log = LogFactory.getLog(OAWrClus.class);

    CreatePS<PrintStreamWrapper> cps = null;
    Format<String> f = null;
    // 0: natural
    // 1: asc
    // 2: desc
    int order = 0;
    /**
     * Filter on group size; when null, every size passes.
     */
    RangeIntegerSet clustersizes = null;
    /**
     * Filter on group index; when null, every index passes.
     */
    RangeIntegerSet clusterids = null;
    FormatFactory<Molecule, String> ff;
    /**
     * Level selector from the options, or filled in by setupClustor; perform calls it, so when no
     * level option is given, setupClustor must run before perform.
     */
    OALevelSelect ls = null;

    public OAWrClus() {
        ff = null;
    }

    public OAWrClus(FormatFactory<Molecule, String> ff, String[] params) throws OAException {
        if (log.isDebugEnabled()) {
            log.debug("Construct OAWrClus ff: " + ff.toString() + " params: " + U.sel(params));
        }
        this.ff = ff;
        // A format name the factory doesn't know is an error, while no parameter at all asks the
        // factory for its default by passing null.
        if (params.length > 0) {
            f = ff.construct(params[0]);
            if (f == null) {
                throw new OAException("Unknown wrclus format \"" + params[0] + "\" in -o wrclus " + U.sel(params));
            }
        } else {
            f = ff.construct(null);
        }
        // A missing, null or empty output name falls back to "-".
        if (params.length > 1 && params[1] != null && params[1].length() > 0) {
            cps = ff.getPS(params[1]);
        } else {
            cps = ff.getPS("-");
        }
        if (params.length > 2) {
            // Each option is matched in turn: the exact words ascs and descs, then the prefix "s"
            // for a size range, then "id" for an id range. Anything else must parse as a level
            // phrase. A later option of the same kind overwrites an earlier one, e.g. "ascs;descs"
            // ends in order 2.
            String[] o = params[2].split(";");
            for (int i = 0; i < o.length; i++) {
                if (o[i].equals("ascs")) {
                    order = 1;
                } else if (o[i].equals("descs")) {
                    order = 2;
                } else if (o[i].startsWith("s")) {
                    clustersizes = new RangeIntegerSet(o[i].substring(1));
                } else if (o[i].startsWith("id")) {
                    clusterids = new RangeIntegerSet(o[i].substring(2));
                } else {
                    ls = OALevelSelect.parseStatement(o[i]);
                    if (ls == null) {
                        throw new OAException("Unknown wrclus option \"" + o[i] + "\" in -o wrclus " + U.sel(params));
                    }
                }
            }
        }
        // More than three parameters is rejected only after the first three have been read.
        if (params.length > 3) {
            throw new OAException("Too many wrclus parameters in -o wrclus " + U.sel(params));
        }
    }

    @Override
    public void perform(Clustor cl, VLog vlog) throws IOException {
        Clustor<Molecule, String> clust = (Clustor<Molecule, String>) cl;
        f.setClustor(clust);
        if (vlog != null) {
            vlog.verbose(toString());
        }
        cps.setMaxParamCount(0);
        PrintStreamWrapper ps = cps.getPS();
        try {
            // The level is worked out on each call from the current level count, e.g. "upper" on a
            // 5-level hierarchy gives max(5-0-1,1)=4.
            int level = ls.getLevel(clust.getHC().getLevelCount());
            RAIterator<EntityGroup> groups = null;
            // Order 0 passes a null comparator; orders 1 and 2 pass the same size test with the
            // two sides swapped.
            switch (order) {
                case 0:
                    groups = clust.getHC().getGroups(level, null);
                    break;
                case 1:
                    groups = clust.getHC().getGroups(level, new Comparator<EntityGroup>() {
                        @Override
                        public boolean isGreater(EntityGroup t1, EntityGroup t2) {
                            return t1.size() > t2.size();
                        }
                    });
                    break;
                case 2:
                    groups = clust.getHC().getGroups(level, new Comparator<EntityGroup>() {
                        @Override
                        public boolean isGreater(EntityGroup t1, EntityGroup t2) {
                            return t1.size() < t2.size();
                        }
                    });
                    break;
            }
            while (groups.hasNext()) {
                EntityGroup g = groups.next();
                // A group is printed only if it passes both the size and the id test; a null
                // filter lets every group through its test.
                if ((clustersizes == null || clustersizes.contains(g.size())) && (clusterids == null || clusterids.contains(g.getIndex()))) {
                    String s = f.getCluster(g);
                    ps.print(s);
                }
            }
        } finally {
            // Closing in finally releases the stream even when iteration or formatting throws.
            ps.close();
        }
    }

    @Override
    public boolean isLeavesRequested() {
        return false;
    }

    @Override
    public String getShortName() {
        return "wrclus";
    }

    @Override
    public String toString() {
        // Text written as the verbose message at the start of perform.
        StringBuffer b = new StringBuffer();
        b.append("Write clusters to ");
        b.append(cps.toString());
        b.append(" in format ");
        b.append(f.toString());
        b.append(" in order ");
        switch (order) {
            case 0:
                b.append("natural");
                break;
            case 1:
                b.append("asc by size");
                break;
            case 2:
                b.append("desc by size");
                break;
        }
        if (clustersizes != null) {
            b.append(" sizes: ");
            b.append(clustersizes.toString());
        }
        if (ls != null) {
            b.append(" level: ");
            b.append(ls.toString());
        }
        return b.toString();
    }

    @Override
    public void setupClustor(Clustor clust) {
        clust.setStoreClusterRepresentantIntermediate();
        // An explicit level option is kept; only when none was given is the clusterer's preferred
        // level used.
        if (ls == null) {
            ls = clust.getPreferredLevel();
        }
    }

    @Override
    public void setupFF(FormatFactory ff) {
    }

}
