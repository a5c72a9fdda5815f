package beldetia.clustering.backend.oa;

import java.io.PrintStream;

/**
 * Wraps a PrintStream; close() closes the stream only when the wrapper owns it.
 */
public class PrintStreamWrapper {
    PrintStream ps;
    boolean owned;

    public PrintStreamWrapper(PrintStream ps, boolean owned) {
        this.ps = ps;
        this.owned = owned;
    }

    public void print(String s) {
        ps.print(s);
    }

    public void close() {
        if (owned) {
            ps.close();
        } else {
            ps.flush();
        }
    }
}
