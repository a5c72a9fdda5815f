package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The output actions wrclus, wrmols and wrstat.
 */
public class OutputActionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Exact frameworks: benzene 3, cyclohexane 2, pyridine 1. */
    static final String[] IN = {"c1ccccc1C", "c1ccccc1CC", "c1ccccc1O", "C1CCCCC1C", "C1CCCCC1N", "c1ccncc1"};

    static String[] args(String... opts) {
        String[] ret = Arrays.copyOf(opts, opts.length + IN.length);
        System.arraycopy(IN, 0, ret, opts.length, IN.length);
        return ret;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void wrclusOrdersAndFilters() throws Exception {
        assertEquals("c1ccccc1\tID: 5 SIZE: 3\nC1CCCCC1\tID: 6 SIZE: 2\nn1ccccc1\tID: 7 SIZE: 1\n",
                JK.run(args("-o", "wrclus:smiles:-:f")).out);
        assertEquals("n1ccccc1\tID: 7 SIZE: 1\nC1CCCCC1\tID: 6 SIZE: 2\nc1ccccc1\tID: 5 SIZE: 3\n",
                JK.run(args("-o", "wrclus:smiles:-:f;ascs")).out);
        assertEquals("c1ccccc1\tID: 5 SIZE: 3\nn1ccccc1\tID: 7 SIZE: 1\n",
                JK.run(args("-o", "wrclus:smiles:-:f;descs;id5,7")).out);
        assertEquals("C1CCCCC1\tID: 6 SIZE: 2\n",
                JK.run(args("-o", "wrclus:smiles:-:f;s-2;id5,6")).out);
        File sdf = new File(tmp.getRoot(), "fw.sdf");
        JK.run(args("-o", "wrclus:sdf:" + sdf.getPath()));
        String s = read(sdf);
        assertEquals(1, s.split("\\$\\$\\$\\$", -1).length - 1);
        assertTrue(s.contains("> <BELDETIA.BM.CLUSTERID>\n4\n"));
        assertTrue(s.contains("> <BELDETIA.BM.CLUSTERSIZE>\n6\n"));
        assertTrue(s.contains("> <BELDETIA.BM.CLUSTERSMILES>\nC1CCCCC1\n"));
        assertTrue(s.startsWith("4\n"));
    }

    @Test
    public void wrclusRefusesUnknownOptions() throws Exception {
        for (String o : new String[]{"wrclus:mol2", "wrclus:smiles:-:zz", "wrclus:smiles:-:f:x"}) {
            try {
                JK.run("-o", o, "C");
                fail(o);
            } catch (BM.CommandLineConfigurationException e) {
                assertTrue(ExceptionUtils.getRootCause(e).getMessage().startsWith("Unknown wrclus") || ExceptionUtils.getRootCause(e).getMessage().startsWith("Too many"));
            }
        }
    }

    @Test
    public void wrmolsWritesEveryMemberUnderItsCluster() throws Exception {
        String[][] r = JK.run(args("-o", "wrmols:smiles:-:f")).rows();
        assertEquals(IN.length, r.length);
        assertEquals("c1ccccc1C\tGID: 5 GSIZE: 3", r[0][0] + "\t" + r[0][1]);
        assertEquals("c1ccncc1\tGID: 7 GSIZE: 1", r[5][0] + "\t" + r[5][1]);
        JK.run(args("-o", "wrmols:sdf:" + tmp.getRoot() + "/c_*.sdf:f"));
        assertTrue(read(new File(tmp.getRoot(), "c_5.sdf")).contains("> <BELDETIA.BM.CLUSTERID>\n5\n"));
        assertEquals(3, read(new File(tmp.getRoot(), "c_5.sdf")).split("\\$\\$\\$\\$", -1).length - 1);
        JK.run(args("-o", "wrmols:smiles:" + tmp.getRoot() + "/p_03*_?.smi:f;id-6"));
        assertEquals("C1CCCCC1C\tGID: 6 GSIZE: 2\nC1CCCCC1N\tGID: 6 GSIZE: 2\n", read(new File(tmp.getRoot(), "p_006_2.smi")));
        assertTrue(new File(tmp.getRoot(), "p_005_3.smi").exists());
        assertFalse(new File(tmp.getRoot(), "p_007_1.smi").exists());
        JK.run(args("-o", "wrmols:smiles:" + tmp.getRoot() + "/s0_*_*.smi:f"));
        assertTrue(new File(tmp.getRoot(), "s0_5_3.smi").exists());
    }

    @Test
    public void wrstatCountsClustersAndCoverage() throws Exception {
        String brief = JK.run(args("-o", "wrstat:brief")).out;
        assertEquals("Structure count: 6\nClustering level count: 3\n"
                + "Level 1: clusters: 3 singletons: 1 real clusters: 2 coverage: 83.3333 %\n"
                + "Level 2 (preferred): clusters: 1 singletons: 0 real clusters: 1 coverage: 100 %\n"
                + "Level 3: clusters: 1 singletons: 0 real clusters: 1 coverage: 100 %\n", brief);
        String normal = JK.run(args("-o", "wrstat")).out;
        assertTrue(normal.startsWith(brief));
        assertTrue(normal.contains("Level 1 cluster size / frequency:\n  3: 1\n  2: 1\n  1: 1\n"));
        String full = JK.run(args("-o", "wrstat:full")).out;
        assertTrue(full.startsWith(normal));
        assertTrue(full.contains("  3: 50 % 50 % 50 % 1 50 %\n  2: 33.3333 % 33.3333 % 83.3333 % 2 100 %\n"));
        File xml = new File(tmp.getRoot(), "stat.xml");
        JK.run(args("-o", "wrstat:xml:" + xml.getPath()));
        String x = read(xml);
        assertTrue(x.startsWith("<?xml"));
        assertTrue(x.contains("<wrstat structurecount=\"6\" levelcount=\"3\">"));
        assertTrue(x.contains("<level id=\"1\" preferred=\"false\" clusters=\"3\" singletons=\"1\" realclusters=\"2\" coverage=\"83.3333\">"));
        assertTrue(x.contains("<size value=\"3\" frequency=\"1\"/>"));
        assertTrue(x.trim().endsWith("</wrstat>"));
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        try {
            JK.run("-o", "wrstat:fancy", "C");
            fail();
        } catch (BM.CommandLineConfigurationException e) {
            assertTrue(ExceptionUtils.getRootCause(e).getMessage().startsWith("Unknown wrstat format \"fancy\""));
        }
    }
}
