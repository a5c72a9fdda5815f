package beldetia.clustering.calculations.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The MMDS command line program.
 */
public class MMDSTest {
    String out;
    String err;

    void run(String stdin, String... args) throws Exception {
        PrintStream o = System.out;
        PrintStream e = System.err;
        InputStream i = System.in;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ByteArrayOutputStream be = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bo, true, "UTF-8"));
            System.setErr(new PrintStream(be, true, "UTF-8"));
            System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
            MMDS.main(args);
        } finally {
            System.setOut(o);
            System.setErr(e);
            System.setIn(i);
        }
        out = bo.toString("UTF-8");
        err = be.toString("UTF-8");
    }

    @Test
    public void example() throws Exception {
        run("", "-e");
        assertEquals("Molecule 0: CCCC1CCCCC1CCC\nMolecule 1: N#CCCC\n", out);
    }

    @Test
    public void selectionFromStandardInput() throws Exception {
        run("CCCC\nCCCCC\nCCCCCC\nc1ccccc1C\nc1ccccc1CC\nc1ccccc1O\n", "2");
        assertEquals("CCCCC\t1\nc1ccccc1O\t5\n", out);
        assertTrue(err.contains("6 structure(s) read"));
        assertTrue(err.contains("TIMES t_read: "));
        run("CCCC\nc1ccccc1O\n");
        assertEquals(2, out.split("\n").length);
    }

    @Test
    public void badArgumentsSelectNothing() throws Exception {
        run("C\n", "x");
        assertEquals("", out);
        assertTrue(err.contains("ERROR: invalid desired output size argument: x"));
        run("C\n", "1", "2");
        assertEquals("", out);
        assertTrue(err.contains("ERROR: only one argument accepted"));
    }
}
