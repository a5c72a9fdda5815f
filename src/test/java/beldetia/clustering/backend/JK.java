package beldetia.clustering.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs JKlustor behind its licence check: BM's own run(String[]) with a
 * user's arguments, standard streams captured.
 */
public class JK {
    public final BM bm = new BM();
    public String out;
    public String err;

    public static JK run(String... args) throws Exception {
        return runWithInput(null, args);
    }

    public static JK runWithInput(String stdin, String... args) throws Exception {
        JK jk = new JK();
        PrintStream o = System.out;
        PrintStream e = System.err;
        InputStream i = System.in;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ByteArrayOutputStream be = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bo, true, "UTF-8"));
        System.setErr(new PrintStream(be, true, "UTF-8"));
        if (stdin != null) {
            System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
        }
        try {
            Method m = BM.class.getDeclaredMethod("run", String[].class);
            m.setAccessible(true);
            m.invoke(jk.bm, (Object) args);
        } catch (InvocationTargetException ex) {
            throw (Exception) ex.getCause();
        } finally {
            System.setOut(o);
            System.setErr(e);
            System.setIn(i);
            jk.out = bo.toString("UTF-8");
            jk.err = be.toString("UTF-8");
        }
        return jk;
    }

    /** The rows of the output: SMILES and the rest, split at the tab. */
    public String[][] rows() {
        String[] l = out.trim().split("\n");
        String[][] ret = new String[l.length][];
        for (int i = 0; i < l.length; i++) {
            ret[i] = l[i].split("\t");
        }
        return ret;
    }

    public HC hc() throws Exception {
        java.lang.reflect.Field f = bm.cff.getClass().getDeclaredField("hc");
        f.setAccessible(true);
        return (HC) f.get(bm.cff);
    }
}
