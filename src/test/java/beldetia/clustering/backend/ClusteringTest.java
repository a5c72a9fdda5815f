/*
 * Runs each clustering method through the command line helper and checks outcomes on small
 * structure sets. The checks cover framework grouping, the sphere exclusion radius and leaf
 * reassignment, the k-means partition and representants, library MCS representants and hierarchy,
 * and a two-cluster mmds run. args builds argument lists, membership maps each written structure
 * to its cluster id, and assertSeparated and assertRepresentantsContained check geometric and
 * substructure properties of the representants.
 */
package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.CFPDFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.ECFPDFactory;
import beldetia.formats.MolImporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * The five clustering methods, run as a user runs them.
 */
public class ClusteringTest {

    /**
     * Four unbranched alkanes followed by four substituted benzenes; the k-means test expects
     * exactly this split for k=2.
     */
    static final String[] MIX = {"CCCC", "CCCCC", "CCCCCC", "CCCCCCC", "c1ccccc1C", "c1ccccc1CC", "c1ccccc1CCC", "c1ccccc1O"};

    static String[] args(String[] opts, String... inputs) {
        // Options come first, then inputs; e.g. {"-c","bm"} plus two SMILES gives four arguments.
        String[] ret = Arrays.copyOf(opts, opts.length + inputs.length);
        System.arraycopy(inputs, 0, ret, opts.length, inputs.length);
        return ret;
    }

    /** Cluster id of every structure written by -o wrmols:smiles. */
    static Map<String, String> membership(JK jk) {
        Map<String, String> ret = new HashMap<String, String>();
        for (String[] r : jk.rows()) {
            // The second space-separated token of column two is taken as the cluster id, e.g. "ID:
            // 5 SIZE: 2" gives "5"; a structure listed twice fails the test.
            assertTrue("listed twice: " + r[0], ret.put(r[0], r[1].split(" ")[1]) == null);
        }
        return ret;
    }

    @Test
    public void bemisMurckoLevels() throws Exception {
        String[] in = {"c1ccccc1CCN", "C1CCCCC1O", "c1ccncc1C"};
        // Three structures with different rings must end up in a single row whose framework is
        // cyclohexane and whose size covers all three.
        String[][] preferred = JK.run(args(new String[]{"-c", "bm"}, in)).rows();
        assertEquals(1, preferred.length);
        assertEquals("C1CCCCC1", preferred[0][0]);
        assertTrue(preferred[0][1].endsWith("SIZE: 3"));
        // The f variant keeps each exact framework, giving three distinct rings.
        String[][] exact = JK.run(args(new String[]{"-o", "wrclus:smiles:-:f"}, in)).rows();
        Set<String> fw = new HashSet<String>();
        for (String[] r : exact) fw.add(r[0]);
        assertEquals(new HashSet<String>(Arrays.asList("c1ccccc1", "C1CCCCC1", "n1ccccc1")), fw);
        // The u variant must write cyclopropane as its first row.
        String[][] reduced = JK.run(args(new String[]{"-o", "wrclus:smiles:-:u"}, in)).rows();
        assertEquals("C1CC1", reduced[0][0]);
        // Kekulé and aromatic spellings of two benzene-containing inputs must fall into one
        // framework row.
        assertEquals(1, JK.run("-o", "wrclus:smiles:-:f", "C1=CC=CC=C1CC", "c1ccccc1CCC").rows().length);
    }

    @Test
    public void bemisMurckoCountsWithoutStoredLeaves() throws Exception {
        String[] in = {"c1ccccc1CCN", "c1ccccc1O", "C1CCCCC1O", "CCO"};
        // No -l is given, so the counts come from groups without stored leaves.
        JK jk = JK.run(args(new String[]{"-o", "wrclus:smiles:-:f;descs"}, in));
        assertEquals(0, jk.hc().getLeavesCount());
        // When no leaves are kept, the level 1 groups are phantom groups.
        assertTrue(jk.hc().getLevelGroup(1).getSubtree(0) instanceof MRTree.PhantomEntityGroup);
        String[][] r = jk.rows();
        assertEquals("c1ccccc1\tID: 5 SIZE: 2", r[0][0] + "\t" + r[0][1]);
        assertEquals(3, r.length);
        // Level 2 must still account for all four inputs.
        assertEquals(4, jk.hc().getLevelGroup(2).size());
    }

    static void assertSeparated(ComparableDescriptor d, String[][] reps, double rsep) throws Exception {
        for (int i = 0; i < reps.length; i++) {
            for (int j = i + 1; j < reps.length; j++) {
                CDescriptor a = d.constructDescriptor(MolImporter.importMol(reps[i][0]));
                CDescriptor b = d.constructDescriptor(MolImporter.importMol(reps[j][0]));
                // Every pair of representants must be strictly farther apart than the sphere
                // radius.
                assertTrue(reps[i][0] + " " + reps[j][0], d.calcDistance(a, b) > rsep);
            }
        }
    }

    @Test
    public void sphereExclusion() throws Exception {
        // Radius 0.5 with the default fingerprint gives three clusters; without a radius
        // everything falls into one.
        JK jk = JK.run(args(new String[]{"-c", "sphex:0.5"}, MIX));
        assertEquals(3, jk.rows().length);
        assertSeparated(new CFPDFactory().getDescriptor(null), jk.rows(), 0.5);
        assertEquals(1, JK.run(args(new String[]{"-c", "sphex"}, MIX)).rows().length);
        // Each descriptor and metric pairing is checked against a descriptor built with the same
        // metric setting.
        String[][] ecfp = JK.run(args(new String[]{"-c", "sphex:0.1", "-d", "ecfp:euclid"}, MIX)).rows();
        assertTrue(ecfp.length > 1);
        assertSeparated(new ECFPDFactory().getDescriptor("<metric>euclid</metric>"), ecfp, 0.1);
        String[][] man = JK.run(args(new String[]{"-c", "sphex:0.01", "-d", "cfp:manhattan"}, MIX)).rows();
        assertTrue(man.length > 1);
        assertSeparated(new CFPDFactory().getDescriptor("<metric>manhattan</metric>"), man, 0.01);
    }

    @Test
    public void sphereExclusionReassignsLeavesToTheNearestCentroid() throws Exception {
        JK jk = JK.run(args(new String[]{"-c", "sphex:0.5", "-l", "-o", "wrmols"}, MIX));
        ComparableDescriptor d = new CFPDFactory().getDescriptor(null);
        Map<String, String> m = membership(jk);
        assertEquals(MIX.length, m.size());
        HC hc = jk.hc();
        // The test takes leaf i to be MIX[i], relying on leaves being kept in input order.
        for (int i = 0; i < hc.getLeavesCount(); i++) {
            Entity leaf = hc.getTree().getLeaf(i);
            CDescriptor ld = jk.bm.cff.getRetrieveLeaveDescriptor().getDescriptor(leaf);
            EntityGroup own = hc.getTree().getGroup(Integer.parseInt(m.get(MIX[i])));
            assertTrue(own.contains(leaf));
            for (int g = 0; g < hc.getLevelGroup(1).getSubtreeCount(); g++) {
                EntityGroup other = hc.getLevelGroup(1).getSubtree(g);
                String rep = other.properties().getProperty("clusterRepresentantSmiles").getStringValue();
                String ownRep = own.properties().getProperty("clusterRepresentantSmiles").getStringValue();
                // A leaf's own representant may be no farther than any other level-1 representant;
                // ties are allowed.
                assertTrue(d.calcDistance(ld, d.constructDescriptor(MolImporter.importMol(ownRep)))
                        <= d.calcDistance(ld, d.constructDescriptor(MolImporter.importMol(rep))));
            }
        }
    }

    @Test
    public void kMeans() throws Exception {
        Map<String, String> m = membership(JK.run(args(new String[]{"-c", "kmeans:2", "-o", "wrmols"}, MIX)));
        // Indices 0 to 3 are the alkanes and 4 to 7 the benzenes; each half must share one cluster
        // id, and the two halves must differ.
        for (int i = 1; i < 4; i++) {
            assertEquals(m.get(MIX[0]), m.get(MIX[i]));
            assertEquals(m.get(MIX[4]), m.get(MIX[4 + i]));
        }
        assertTrue(!m.get(MIX[0]).equals(m.get(MIX[4])));
        JK three = JK.run(args(new String[]{"-c", "kmeans:3", "-o", "wrmols:smiles:-"}, MIX));
        assertEquals(MIX.length, membership(three).size());
        // Two identical runs must give identical output, which the farthest-first seeding in
        // KMeans allows because it has no random step.
        assertEquals(three.out, JK.run(args(new String[]{"-c", "kmeans:3", "-o", "wrmols:smiles:-"}, MIX)).out);
        // Without a number, k-means must not make more clusters than there are structures.
        assertTrue(JK.run("-c", "kmeans", "C", "CC", "CCO", "c1ccccc1", "C1CCCCC1N").rows().length <= 5);
        try {
            JK.run("-c", "kmeans:x", "C");
            fail();
        } catch (BM.CommandLineConfigurationException e) {
            assertEquals("Invalid clustering parameter kmeans:x", e.getMessage());
        }
    }

    @Test
    public void kMeansRepresentantIsTheMemberNearestTheMean() throws Exception {
        JK jk = JK.run(args(new String[]{"-c", "kmeans:2"}, MIX));
        HC hc = jk.hc();
        ComparableDescriptor d = jk.bm.cff.getDescriptor();
        beldetia.clustering.boundary.LinearDescriptor ld = d.getFactory().getLinearDescriptor();
        for (int g = 0; g < hc.getLevelGroup(1).getSubtreeCount(); g++) {
            EntityGroup cl = hc.getLevelGroup(1).getSubtree(g);
            beldetia.clustering.boundary.LDescriptor mean = (beldetia.clustering.boundary.LDescriptor)
                    cl.properties().getProperty("clusterMeanDescriptor").getValue();
            CDescriptor rep = (CDescriptor) cl.properties().getProperty("clusterRepresentantDescriptor").getValue();
            for (Entity e : cl) {
                CDescriptor ed = jk.bm.cff.getRetrieveLeaveDescriptor().getDescriptor(e);
                // The stored representant must be no farther from the stored mean than any member,
                // matching the member that calcMean reports as nearest.
                assertTrue(ld.calcDistance(rep, mean) <= ld.calcDistance(ed, mean));
            }
        }
    }

    /**
     * Three benzene structures with short chains and two substituted saturated nitrogen rings.
     */
    static final String[] LIB = {"c1ccccc1CCN", "c1ccccc1CCO", "c1ccccc1CCC", "C1CCNCC1C", "C1CCNCC1CC"};

    /** Every structure of each cluster contains the cluster's representant. */
    static void assertRepresentantsContained(JK jk) throws Exception {
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        HC hc = jk.hc();
        // Levels 1 to getLevelCount()-1 are checked, and each must cover all five structures.
        for (int l = 1; l < hc.getLevelCount(); l++) {
            assertEquals(LIB.length, hc.getLevelGroup(l).size());
            for (int g = 0; g < hc.getLevelGroup(l).getSubtreeCount(); g++) {
                EntityGroup cl = hc.getLevelGroup(l).getSubtree(g);
                String rep = cl.properties().getProperty("clusterRepresentantSmiles").getStringValue();
                // The representant SMILES is used as a SMARTS pattern, so containment is a
                // substructure match against each member's stored intermediate SMILES.
                SmartsPattern p = SmartsPattern.create(rep);
                for (Entity e : cl) {
                    String smi = jk.bm.cff.getRetrieveLeaveIntermediate().getPropertyObject(e);
                    assertTrue(rep + " in " + smi, p.matches(sp.parseSmiles(smi)));
                }
            }
        }
    }

    @Test
    public void libraryMCS() throws Exception {
        JK jk = JK.run(args(new String[]{"-c", "libmcs", "-o", "wrclus:smiles:-:f", "-o", "wrclus:smiles:-:u"}, LIB));
        assertRepresentantsContained(jk);
        // A benzene pair and the ring pair each form a two-member cluster, and the last row must
        // be the cluster holding all five.
        assertTrue(jk.out.contains("c1ccc(cc1)CC\tID: 1 SIZE: 2"));
        assertTrue(jk.out.contains("N1CCCC(C)C1\tID: 2 SIZE: 2"));
        assertTrue(jk.out.endsWith("SIZE: 5\n"));
        assertEquals(jk.out, JK.run(args(new String[]{"-c", "libmcs", "-o", "wrclus:smiles:-:f", "-o", "wrclus:smiles:-:u"}, LIB)).out);
        // With one candidate per item, LIB[0] and LIB[2] must still share a cluster id.
        JK la = JK.run(args(new String[]{"-c", "libmcs:lookahead=1", "-l", "-o", "wrmols:smiles:-:f"}, LIB));
        assertRepresentantsContained(la);
        assertEquals(membership(la).get(LIB[0]), membership(la).get(LIB[2]));
        assertRepresentantsContained(JK.run(args(new String[]{"-c", "libmcs:searchmode=NORMAL"}, LIB)));
    }

    @Test
    public void libraryMCSDisconnectedRepresentants() throws Exception {
        String[] in = {"c1ccccc1CCCCC1CCCCC1", "c1ccccc1OCC1CCCCC1"};
        // Connected search keeps only the cyclohexylmethyl part; disconnected search with minimum
        // component size 2 adds the benzene ring as a second fragment, and size 7 drops that
        // six-atom fragment again.
        assertEquals("CC1CCCCC1", JK.run(args(new String[]{"-c", "libmcs"}, in)).rows()[0][0]);
        assertEquals("c1ccccc1.CC1CCCCC1", JK.run(args(new String[]{"-c", "libmcs:connected=false;mincomponentsize=2"}, in)).rows()[0][0]);
        assertEquals("CC1CCCCC1", JK.run(args(new String[]{"-c", "libmcs:connected=false;mincomponentsize=7"}, in)).rows()[0][0]);
    }

    @Test
    public void mmdsClustering() throws Exception {
        // mmds:2 must list all eight structures in exactly two clusters, both at level 1.
        JK jk = JK.run(args(new String[]{"-c", "mmds:2", "-l", "-o", "wrmols"}, MIX));
        Map<String, String> m = membership(jk);
        assertEquals(MIX.length, m.size());
        assertEquals(2, new HashSet<String>(m.values()).size());
        assertEquals(2, jk.hc().getLevelGroup(1).getSubtreeCount());
    }
}
