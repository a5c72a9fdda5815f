/*
 * Drives the command line front end through the JK helper, which exposes captured standard output
 * and error, written rows and the resulting hierarchy. The tests cover the licence check, help
 * text, the accepted input sources, kept names and properties, verbosity levels, descriptor
 * choice, output and storage options, and the exact messages of configuration errors. imported
 * reads the structure count back from the verbose log.
 */
package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line front end: start, help, inputs, options and errors.
 */
public class BMTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three SMILES records, each followed by a name; the name test reads the third name back.
     */
    static final String SMI = "c1ccccc1CCN phenethylamine\nC1CCCCC1O cyclohexanol\nc1ccncc1C picoline\n";

    @Test
    public void startIsRefusedByTheLicenceCheck() throws Exception {
        // Starting through main must fail on the licence check, with a message that mentions the
        // product name.
        try {
            BM.main(new String[]{"C", "CC"});
            fail("licence check passed");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("JKlustor"));
        }
    }

    @Test
    public void helpGoesToStandardError() throws Exception {
        // Help must go entirely to standard error, leaving standard output empty.
        JK jk = JK.run("-h");
        assertTrue(jk.err.startsWith("JKlustor - clustering command line frontend"));
        assertTrue(jk.err.contains("wrstat[:<format>[:<location>]]"));
        assertEquals("", jk.out);
    }

    static int imported(JK jk) {
        // The last match wins, so "(Total 2 structures" followed by "(Total 3 structures" gives 3;
        // -1 means no count was logged.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\(Total (\\d+) structures").matcher(jk.err);
        int n = -1;
        while (m.find()) {
            n = Integer.parseInt(m.group(1));
        }
        return n;
    }

    @Test
    public void everyKindOfInputIsImported() throws Exception {
        File smi = tmp.newFile("in.smi");
        Files.write(smi.toPath(), SMI.getBytes("UTF-8"));
        File gz = tmp.newFile("in.smi.gz");
        try (GZIPOutputStream o = new GZIPOutputStream(new FileOutputStream(gz))) {
            o.write(SMI.getBytes("UTF-8"));
        }
        File zip = tmp.newFile("in.zip");
        try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(zip))) {
            o.putNextEntry(new ZipEntry("in.smi"));
            o.write(SMI.getBytes("UTF-8"));
        }
        File sdf = new File(tmp.getRoot(), "in.sdf");
        // The SDF input is produced by the tool itself, which writes the three SMILES records as
        // molecules, and is then read back.
        JK.run(smi.getPath(), "-l", "-o", "wrmols:sdf:" + sdf.getPath());
        assertEquals(3, imported(JK.run("-o", "none", "-v", sdf.getPath())));
        // Plain, gzip-compressed, zip-archived and file URI locations of the same records must
        // each yield three structures.
        for (String in : new String[]{smi.getPath(), gz.getPath(), zip.getPath(), smi.toURI().toString()}) {
            assertEquals(in, 3, imported(JK.run("-o", "none", "-v", in)));
        }
        // "-" reads the records from the supplied standard input.
        assertEquals(3, imported(JK.runWithInput(SMI, "-o", "none", "-v", "-")));
        // Arguments that are not options count as inputs, so five SMILES strings give five
        // structures.
        assertEquals(5, imported(JK.run("C", "CC", "CCC", "C1CC1", "C1CCC1", "-o", "none", "-v")));
        // A chemical name given as input is turned into a structure; both sides are canonicalised
        // before comparing, because two SMILES spellings can differ in atom order.
        JK name = JK.run("-l", "-o", "wrmols:smiles", "benzoic acid");
        assertEquals(canonical("OC(=O)c1ccccc1"), canonical(name.rows()[0][0]));
    }

    static String canonical(String smi) throws Exception {
        // Imports and re-exports in one fixed format, so two spellings of one molecule give the
        // same string.
        return beldetia.formats.MolImporter.importMol(smi).toFormat("smiles:u");
    }

    @Test
    public void namesAndSDPropertiesAreKeptWithTheLeaves() throws Exception {
        File sdf = tmp.newFile("p.sdf");
        // The record's first line is its title, and the block after the bond lines carries one SD
        // field named SUPPLIER.
        Files.write(sdf.toPath(), ("ethanol\n  x\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0\n    1.0000    0.0000    0.0000 C   0  0\n"
                + "    2.0000    0.0000    0.0000 O   0  0\n  1  2  1  0\n  2  3  1  0\nM  END\n"
                + "> <SUPPLIER>\nacme\n\n$$$$\n").getBytes("UTF-8"));
        JK jk = JK.run("-l", "-o", "none", sdf.getPath());
        Entity leaf = jk.hc().getTree().getLeaf(0);
        // The title is kept as the name property, and each SD field is kept under the raw-property
        // prefix plus its field name.
        assertEquals("ethanol", leaf.properties().getProperty(StoreIO.MOLNAME).getStringValue());
        assertEquals("acme", leaf.properties().getProperty(StoreIO.RAWPROPPREFIX + "SUPPLIER").getStringValue());
        File smi = tmp.newFile("n.smi");
        Files.write(smi.toPath(), SMI.getBytes("UTF-8"));
        // Leaf 2 is the third record, whose name column reads picoline.
        Entity named = JK.run("-l", "-o", "none", smi.getPath()).hc().getTree().getLeaf(2);
        assertEquals("picoline", named.properties().getProperty(StoreIO.MOLNAME).getStringValue());
    }

    @Test
    public void aDuplicateLocationIsReadOnce() throws Exception {
        File smi = tmp.newFile("d.smi");
        Files.write(smi.toPath(), SMI.getBytes("UTF-8"));
        // The same path given twice is imported once, giving three structures and not six.
        assertEquals(3, imported(JK.run("-o", "none", "-v", smi.getPath(), smi.getPath())));
    }

    @Test
    public void noInputIsRefused() throws Exception {
        try {
            JK.run("-o", "none");
            fail();
        } catch (BM.CommandLineConfigurationException e) {
            assertTrue(e.getMessage().startsWith("No input specified"));
        }
    }

    @Test
    public void lfinKeepsTheLargestFragment() throws Exception {
        // -lfin keeps only the larger fragment of a two-fragment input; without it the input is
        // written unchanged.
        assertEquals("c1ccccc1CC", JK.run("-lfin", "-l", "-o", "wrmols", "CCO.c1ccccc1CC").rows()[0][0]);
        assertEquals("CCO.c1ccccc1CC", JK.run("-l", "-o", "wrmols", "CCO.c1ccccc1CC").rows()[0][0]);
    }

    @Test
    public void verboseLevels() throws Exception {
        File smi = tmp.newFile("v.smi");
        Files.write(smi.toPath(), "C\nCC\nCCC\nCCCC\nCCCCC\n".getBytes("UTF-8"));
        JK v = JK.run("-bs", "2", "-v", "-o", "none", smi.getPath());
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the occurrence
        // count; five structures with -bs 2 must report leaves three times.
        assertEquals(3, v.err.split("Leaves: ", -1).length - 1);
        assertFalse(v.err.contains("Cluster size statistics"));
        // -vv adds cluster size statistics, here one cluster of size 2 at level 1, but no tree
        // dump.
        JK vv = JK.run("-bs", "2", "-vv", "-o", "none", smi.getPath());
        assertTrue(vv.err.contains("Cluster size statistics at level 1:\n2:1x\n"));
        assertFalse(vv.err.contains("Tree:"));
        // -vvv adds the descriptor name and the level group listing, with all five structures in
        // level group 1.
        JK vvv = JK.run("-vvv", "-o", "none", smi.getPath());
        assertTrue(vvv.err.contains("Descriptor: Chemical fingerprint"));
        assertTrue(vvv.err.contains("HC.LEVELGROUP.1 index: 0 size: 5"));
    }

    @Test
    public void descriptorsAndMetrics() throws Exception {
        JK.run("-d", "ecfp:euclid", "-o", "none", "C");
        JK.run("-d", "cfp:manhattan", "-o", "none", "C");
        // Unknown metrics or descriptor names are refused with a configuration error.
        for (String d : new String[]{"cfp:foo", "ecfp:bar", "maccs"}) {
            try {
                JK.run("-d", d, "-o", "none", "C");
                fail(d);
            } catch (BM.CommandLineConfigurationException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Unknow"));
            }
        }
    }

    @Test
    public void noneWritesNothing() throws Exception {
        // -o none writes nothing to standard output; without -o, one row per input structure is
        // written.
        assertEquals("", JK.run("-o", "none", "C", "CC").out);
        assertEquals(2, JK.run("C", "C1CC1").rows().length);
    }

    @Test
    public void leavesAndDescriptorsAreStoredOnRequest() throws Exception {
        // Without -l or -sd no leaves are stored; -l stores leaves without descriptors, and -sd
        // stores leaves together with their descriptors.
        assertEquals(0, JK.run("C", "CC", "-o", "none").hc().getLeavesCount());
        JK l = JK.run("-l", "C", "CC", "-o", "none");
        assertEquals(2, l.hc().getLeavesCount());
        assertFalse(l.bm.cff.isDescriptorsStored());
        JK sd = JK.run("-sd", "C", "CC", "-o", "none");
        assertEquals(2, sd.hc().getLeavesCount());
        assertTrue(sd.bm.cff.getRetrieveLeaveDescriptor().getDescriptor(sd.hc().getTree().getLeaf(1)) != null);
    }

    @Test
    public void errorsAreReportedWithTheirReason() throws Exception {
        // Column one is the expected message and the rest are the arguments, passed without it via
        // copyOfRange.
        String[][] cases = {
            {"Unknown clustering method foo", "-c", "foo", "C"},
            {"Error creating output action wrfoo", "-o", "wrfoo", "C"},
            {"Error creating output action wrclus:xyz", "-o", "wrclus:xyz", "C"},
            {"Invalid server listening port: x", "-s", "x", "C"},
            {"Invalid batch size parameter x", "-bs", "x", "C"},
            {"Invalid batch size parameter 0", "-bs", "0", "C"},
            {"Unknown or invalid libmcs clustering option foo=1", "-c", "libmcs:foo=1", "C"},
            {"Invalid lookahead size: 0", "-c", "libmcs:lookahead=0", "C"},
        };
        for (String[] c : cases) {
            try {
                JK.run(java.util.Arrays.copyOfRange(c, 1, c.length));
                fail(c[0]);
            } catch (BM.CommandLineConfigurationException e) {
                assertEquals(c[0], e.getMessage());
            }
        }
        File bad = tmp.newFile("bad.smi");
        // The second record is not a valid structure, and the import error must quote its text.
        Files.write(bad.toPath(), "C\nxyzzy\nCCO\n".getBytes("UTF-8"));
        try {
            JK.run("-o", "none", bad.getPath());
            fail("malformed record");
        } catch (BM.CommandLineConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error importing") && e.getMessage().contains("xyzzy"));
        }
    }
}
