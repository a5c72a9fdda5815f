/*
 * Writes the members of selected clusters, one formatted string per member, into one shared output
 * or one output per cluster. The constructor reads up to three parameters: a format name, an
 * output location, and semicolon-separated options for sizes, IDs and level. setupClustor and
 * setupFF prepare the clusterer and the format factory. perform then picks a hierarchy level,
 * walks its groups, filters them by index and size, and prints each member through the format.
 */
package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityGroup;
import beldetia.clustering.backend.HC;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RangeIntegerSet;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAWrMols implements OutputAction {
    Log log = LogFactory.getLog(OAWrMols.class);

    /**
     * Defaults to "all" and is replaced by an "id..." option. A group is written only if its index
     * is in this set and its size is in clusterSizesToWrite.
     */
    RangeIntegerSet clusterIDsToWrite = new RangeIntegerSet("all");
    RangeIntegerSet clusterSizesToWrite = new RangeIntegerSet("all");
    FormatFactory ff;
    CreatePS<PrintStreamWrapper> cps = null;
    Format<String> f = null;
    /**
     * Stays null until an option in the constructor or setupClustor sets it. perform dereferences
     * it, so one of them must run before perform.
     */
    OALevelSelect ls = null;

    public OAWrMols() {
        ff = null;
    }

    public OAWrMols(FormatFactory<Molecule, String> ff, String[] params) throws OAException {
        if (log.isDebugEnabled()) {
            log.debug("Construct OAWrMols ff: " + ff.toString() + " params: " + U.sel(params));
        }
        this.ff = ff;
        if (params.length > 0) {
            f = ff.construct(params[0]);
            if (f == null) {
                throw new OAException("Unknown wrmols format \"" + params[0] + "\" in -o wrmols " + U.sel(params));
            }
        } else {
            f = ff.construct(null);
        }
        if (params.length > 1) {
            cps = ff.getPS(params[1]);
        } else {
            // With no location given, "-" is passed to the factory as the output name.
            cps = ff.getPS("-");
        }
        if (params.length > 2) {
            // Options are split on ';'. A token starting with "s" sets the size range and one
            // starting with "id" sets the ID range. Any other token must parse as a level
            // statement, or construction fails.
            String[] o = params[2].split(";");
            for (int i = 0; i < o.length; i++) {
                if (o[i].startsWith("s")) {
                    clusterSizesToWrite = new RangeIntegerSet(o[i].substring(1));
                } else if (o[i].startsWith("id")) {
                    clusterIDsToWrite = new RangeIntegerSet(o[i].substring(2));
                } else {
                    ls = OALevelSelect.parseStatement(o[i]);
                    if (ls == null) {
                        throw new OAException("Unknown wrmols option \"" + o[i] + "\" in -o wrmols " + U.sel(params));
                    }
                }
            }
        }
        // This count check runs only after the first three parameters have parsed, so a bad option
        // is reported before an extra parameter is.
        if (params.length > 3) {
            throw new OAException("Too many wrmols parameters in -o wrmols " + U.sel(params));
        }
    }

    @Override
    public void perform(Clustor cl, VLog vlog) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("perform " + toString());
        }
        Clustor<Molecule, String> clust = (Clustor<Molecule, String>) cl;
        f.setClustor(cl);
        if (vlog != null) {
            vlog.verbose(toString());
        }
        // Each output gets at most two values, the group index and the group size, so the name
        // pattern is cut to two parameters. With a FilePS, surplus wildcards become '_'. The
        // remaining count picks the mode: 0 shares one stream, 1 names outputs by index, and 2 by
        // index and size. For example, the pattern out_*_?.smi gives out_7_3.smi for group 7 with
        // 3 members.
        cps.setMaxParamCount(2);
        int maxparam = cps.getParamCount();
        if (log.isTraceEnabled()) {
            log.trace("maxparam: " + maxparam);
        }
        PrintStreamWrapper ps = null;
        if (maxparam == 0) {
            if (log.isTraceEnabled()) {
                log.trace("Output all data to a single output");
            }
            ps = cps.getPS();
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Use multiple outputs");
            }
        }
        try {
            // ls turns the hierarchy's level count into the concrete level whose groups are
            // iterated.
            int level = ls.getLevel(clust.getHC().getLevelCount());
            RAIterator<EntityGroup> groups = clust.getHC().getGroups(level, null);
            HC.RetrievePropertyObject<String> grsmi = clust.getClusterRepresentantIntermediate();
            while (groups.hasNext()) {
                EntityGroup g = groups.next();
                String ms = grsmi.getPropertyObject(g.properties());
                int gindex = g.getIndex();
                int gsize = g.size();
                if (clusterIDsToWrite.contains(gindex) && clusterSizesToWrite.contains(gsize)) {
                    if (vlog != null && vlog.isVVerboseEnabled()) {
                        vlog.vverbose("Process group " + g);
                    }
                    PrintStreamWrapper lps = null;
                    try {
                        // A per-group stream is opened only when there is no shared stream. The
                        // finally block closes it once the group's members are written, so at most
                        // one per-group file is open at a time.
                        if (ps == null) {
                            if (maxparam == 1) {
                                lps = cps.getPS(gindex);
                            } else {
                                lps = cps.getPS(gindex, g.size());
                            }
                        }
                        RAIterator<Entity> gi = g.iterator();
                        while (gi.hasNext()) {
                            Entity ei = gi.next();
                            if (log.isTraceEnabled()) {
                                log.trace("ei: " + ei.toString());
                            }
                            String s = f.getLeaf(gindex, g, ei);
                            if (ps != null) {
                                ps.print(s);
                            } else {
                                lps.print(s);
                            }
                        }
                    } finally {
                        if (lps != null) {
                            lps.close();
                        }
                    }
                }
            }
        } finally {
            // The shared stream is closed even when writing a group throws.
            if (ps != null) {
                ps.close();
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("Write cluster members in format ");
        b.append(f.toString());
        b.append(" to ");
        b.append(cps.toString());
        b.append(" for cluster IDs ");
        b.append(clusterIDsToWrite.toString());
        b.append(" sizes ");
        b.append(clusterSizesToWrite.toString());
        if (ls != null) {
            b.append(" level: ");
            b.append(ls.toString());
        }
        return b.toString();
    }

    @Override
    public boolean isLeavesRequested() {
        return true;
    }

    @Override
    public String getShortName() {
        return "wrmols";
    }

    @Override
    public void setupClustor(Clustor clust) {
        // perform reads the cluster representant intermediate, so storing it must be requested
        // here. The clusterer's preferred level is used only when no level option was given.
        clust.setStoreClusterRepresentantIntermediate();
        if (ls == null) {
            ls = clust.getPreferredLevel();
        }
    }

    @Override
    public void setupFF(FormatFactory ff) {
        ff.setStoreIntermediate();
    }

}
