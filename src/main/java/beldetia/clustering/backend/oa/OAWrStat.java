/*
 * Writes per-level cluster size statistics of a hierarchical clustering as brief, normal or full
 * text, or as XML. The parsing constructor takes a format name and an output target. perform first
 * runs calc, which fills the public per-level arrays from the HC level groups. It then prints to
 * the stream obtained from cps and closes the wrapper even on failure. Array slot i describes
 * level i + 1, since HC level 0 is not reported.
 */
package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.HC;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.tools.simplexml.create.NodeData;
import beldetia.clustering.tools.simplexml.create.PrinterPrintWriter;
import beldetia.clustering.tools.simplexml.create.SimpleXMLNode;
import beldetia.clustering.tools.simplexml.create.XMLNode;
import beldetia.clustering.util.IntStat;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.BitSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAWrStat implements OutputAction {
    Log log = LogFactory.getLog(OAWrStat.class);

    public static final int BRIEF = 1;
    public static final int NORMAL = 2;
    public static final int FULL = 3;
    public static final int XML = 4;
    /**
     * Indices match BRIEF to XML, so detail indexes this array directly; slot 0 is unused.
     */
    static final String[] FORMATS = {"", "brief", "normal", "full", "xml"};

    int detail = NORMAL;
    /**
     * Set only by the FormatFactory constructor.
     */
    CreatePS<PrintStreamWrapper> cps = null;

    public int levelCount;
    public int preferredLevel;
    /**
     * Per reported level: the size histogram, cluster count, singleton count, count of clusters
     * larger than one, and percentage of structures in those larger clusters.
     */
    public IntStat[] stat;
    public int stct;
    public int[] cc;
    public int[] sc;
    public int[] rc;
    public double[] ccov;

    public OAWrStat() {
    }

    public OAWrStat(int detail) {
        this.detail = detail;
    }

    public OAWrStat(FormatFactory<Molecule, String> ff, String[] params) throws OAException {
        if (log.isDebugEnabled()) {
            log.debug("Construct OAWrStat ff: " + ff.toString() + " params: " + U.sel(params));
        }
        // A missing or empty first parameter keeps NORMAL. Otherwise -1 marks "not found" until a
        // case-insensitive name match.
        if (params.length > 0 && params[0].length() > 0) {
            detail = -1;
            for (int i = 1; i < FORMATS.length; i++) {
                if (FORMATS[i].equalsIgnoreCase(params[0])) {
                    detail = i;
                }
            }
            if (detail < 0) {
                throw new OAException("Unknown wrstat format \"" + params[0] + "\" in -o wrstat " + U.sel(params));
            }
        }
        // The second parameter names the output target; without it the factory is asked for "-".
        if (params.length > 1 && params[1].length() > 0) {
            cps = ff.getPS(params[1]);
        } else {
            cps = ff.getPS("-");
        }
        if (params.length > 2) {
            throw new OAException("Too many wrstat parameters in -o wrstat " + U.sel(params));
        }
    }

    /**
     * Collects the cluster size statistics of every cluster level.
     */
    public void calc(Clustor clus) {
        HC hc = clus.getHC();
        // Levels are reported from 1, so the count excludes level 0 and slot i reads
        // getLevelGroup(i + 1).
        levelCount = hc.getLevelCount() - 1;
        preferredLevel = clus.getPreferredLevel().getLevel(hc.getLevelCount());
        stct = hc.getImportedCount();
        stat = new IntStat[levelCount];
        cc = new int[levelCount];
        sc = new int[levelCount];
        rc = new int[levelCount];
        ccov = new double[levelCount];
        for (int i = 0; i < levelCount; i++) {
            stat[i] = hc.getLevelGroup(i + 1).getSubtreeSizeStat(false);
            cc[i] = stat[i].getFreq();
            // getFreq(1) is the number of clusters of size 1.
            sc[i] = stat[i].getFreq(1);
            rc[i] = cc[i] - sc[i];
            int covered = 0;
            // Sums size times frequency over sizes above 1. For example, sizes 1×5, 3×2 and 4×1
            // with stct 15 give covered 10, so ccov is about 66.67.
            for (int j = 0; j < stat[i].getFreqCount(); j++) {
                if (stat[i].getValsByIndex(j) > 1) {
                    covered += stat[i].getValsByIndex(j) * stat[i].getFreqByIndex(j);
                }
            }
            // With no imported structures, coverage is 0 instead of dividing by zero.
            ccov[i] = stct == 0 ? 0.0 : 100.0 * covered / stct;
        }
    }

    /**
     * Every cluster size seen at any level, ascending.
     */
    public int[] getAllSizes() {
        // Requires calc to have run. All levels mark their sizes in one bitset, so a size seen at
        // several levels appears once. For example, {1,3} and {1,2,3} give [1,2,3].
        BitSet b = new BitSet();
        for (int i = 0; i < levelCount; i++) {
            stat[i].setUsedFreqs(b);
        }
        int[] ret = new int[b.cardinality()];
        for (int i = b.nextSetBit(0), j = 0; i >= 0; i = b.nextSetBit(i + 1)) {
            ret[j++] = i;
        }
        return ret;
    }

    @Override
    public void perform(Clustor clust, VLog vlog) throws IOException {
        if (vlog != null) {
            vlog.verbose(toString());
        }
        calc(clust);
        // Must precede getPS below, since the stream is fetched afterwards.
        cps.setMaxParamCount(0);
        final PrintStreamWrapper ps = cps.getPS();
        try {
            if (detail == XML) {
                // Returning inside try still runs the finally block, so the stream is closed for
                // XML too.
                ps.print(toXML() + "\n");
                return;
            }
            StringBuffer b = new StringBuffer();
            b.append("Structure count: ").append(stct).append('\n');
            b.append("Clustering level count: ").append(levelCount).append('\n');
            for (int i = 0; i < levelCount; i++) {
                b.append("Level ").append(i + 1).append(i + 1 == preferredLevel ? " (preferred)" : "").append(':');
                b.append(" clusters: ").append(cc[i]);
                b.append(" singletons: ").append(sc[i]);
                b.append(" real clusters: ").append(rc[i]);
                b.append(" coverage: ").append(TextUtils.formatNumber(ccov[i], 4)).append(" %\n");
            }
            // The constants are ordered, so NORMAL and FULL add frequency tables and BRIEF stops
            // after the summary lines.
            if (detail >= NORMAL) {
                for (int i = 0; i < levelCount; i++) {
                    b.append("Level ").append(i + 1).append(" cluster size / frequency:\n");
                    for (int j = stat[i].getFreqCount() - 1; j >= 0; j--) {
                        b.append("  ").append(stat[i].getValsByIndex(j)).append(": ").append(stat[i].getFreqByIndex(j)).append('\n');
                    }
                }
            }
            if (detail >= FULL) {
                for (int i = 0; i < levelCount; i++) {
                    b.append("Level ").append(i + 1).append(" coverage (size: single, this size, cumulative, cumulative count, cumulative percentage):\n");
                    // Running totals from the highest index down. With sizes 4×1 and 3×2, stct 15
                    // and rc 3, the rows are 26.67/26.67/26.67/1/33.33 and then 20/40/66.67/3/100.
                    int cumsifi = 0;
                    int cumfi = 0;
                    for (int j = stat[i].getFreqCount() - 1; j >= 0; j--) {
                        int si = stat[i].getValsByIndex(j);
                        int fi = stat[i].getFreqByIndex(j);
                        // Rows stop at the first size of 1 or less, so singletons never enter the
                        // cumulative figures.
                        if (si <= 1) {
                            break;
                        }
                        cumsifi += si * fi;
                        cumfi += fi;
                        b.append("  ").append(si).append(": ");
                        b.append(TextUtils.formatNumber(100.0 * si / stct, 4)).append(" % ");
                        b.append(TextUtils.formatNumber(100.0 * si * fi / stct, 4)).append(" % ");
                        b.append(TextUtils.formatNumber(100.0 * cumsifi / stct, 4)).append(" % ");
                        b.append(cumfi).append(' ');
                        // Reached only after a size above 1 was seen, so rc[i] is at least cumfi
                        // here.
                        b.append(TextUtils.formatNumber(100.0 * cumfi / rc[i], 4)).append(" %\n");
                    }
                }
            }
            ps.print(b.toString());
        } finally {
            // Closes the stream or only flushes it, depending on whether the wrapper owns it.
            ps.close();
        }
    }

    String toXML() {
        StringWriter sw = new StringWriter();
        // The XML is built in memory and returned as a string, so perform prints it in one call.
        XMLNode root = SimpleXMLNode.createXML(new PrinterPrintWriter(new PrintWriter(sw)), "wrstat");
        root.addAttribute("structurecount", "" + stct);
        root.addAttribute("levelcount", "" + levelCount);
        root.hintAttributesDone();
        for (int i = 0; i < levelCount; i++) {
            XMLNode l = new SimpleXMLNode("level", true);
            root.addChild(l);
            l.addAttribute("id", "" + (i + 1));
            l.addAttribute("preferred", "" + (i + 1 == preferredLevel));
            l.addAttribute("clusters", "" + cc[i]);
            l.addAttribute("singletons", "" + sc[i]);
            l.addAttribute("realclusters", "" + rc[i]);
            l.addAttribute("coverage", TextUtils.formatNumber(ccov[i], 4));
            l.hintAttributesDone();
            for (int j = stat[i].getFreqCount() - 1; j >= 0; j--) {
                // Sizes are emitted in the same descending index order as the text tables.
                l.addChild(new NodeData("size", new String[]{
                    "value", "" + stat[i].getValsByIndex(j), "frequency", "" + stat[i].getFreqByIndex(j)}));
            }
            l.close();
        }
        root.close();
        return sw.toString();
    }

    @Override
    public String toString() {
        // Called by perform before calc, so it must not depend on the statistics fields.
        return "Write " + FORMATS[detail] + " cluster size statistics to " + cps;
    }

    @Override
    public boolean isLeavesRequested() {
        // Statistics come from the HC level groups, so no leaves need to be stored.
        return false;
    }

    @Override
    public String getShortName() {
        return "wrstat";
    }

    @Override
    public void setupClustor(Clustor clust) {
    }

    @Override
    public void setupFF(FormatFactory ff) {
    }
}
