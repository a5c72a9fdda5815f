/*
 * Supplies one console output stream, wrapped once at construction, through the CreatePS contract.
 * The string constructor selects standard error when the spec starts with "-2" and standard output
 * otherwise. toString returns the normalized spec, either "-2" or "-". Only the parameterless
 * getPS forms return the stream; indexed requests throw, because a console target takes no
 * parameters.
 */
package beldetia.clustering.backend.oa;

import com.beldetia.calculations.util.CmdlineUtils;

import java.io.PrintStream;

public class ConsolePS implements CreatePS<PrintStreamWrapper> {
    PrintStreamWrapper ps;
    String s;
    public ConsolePS(PrintStream ps, String s) {
        this.ps = new PrintStreamWrapper(ps, false);
        this.s = s;
    }
    public ConsolePS(String s) {
        // A spec such as "-2x" is normalized to "-2" and selects error; any other spec, for
        // example "-" or "out", selects output and becomes "-".
        if (s.startsWith("-2")) {
            ps = new PrintStreamWrapper(CmdlineUtils.getErr(), false);
            this.s = "-2";
        } else {
            ps = new PrintStreamWrapper(CmdlineUtils.getOut(), false);
            this.s = "-";
        }
    }

    @Override
    public PrintStreamWrapper getPS() {
        return ps;
    }

    @Override
    public PrintStreamWrapper getPS(int i) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public PrintStreamWrapper getPS(int i, int j) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public String getHelpString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getParamCount() {
        return 0;
    }

    @Override
    public void setMaxParamCount(int n) {
    }
    
    public String toString() {
        return s;
    }
    
    @Override
    public PrintStreamWrapper getPS(int[] param) {
        // A null or empty array means the same as getPS(); any non-empty array throws.
        if (param == null || param.length == 0) return ps;
        throw new IndexOutOfBoundsException();
    }

    @Override
    public void close() {
        //can not close console ps
    }
}
