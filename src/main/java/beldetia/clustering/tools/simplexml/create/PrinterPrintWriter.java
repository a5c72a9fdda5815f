/*
 * Adapts a java.io.PrintWriter to Printer by forwarding every call unchanged to the wrapped
 * writer.
 */
package beldetia.clustering.tools.simplexml.create;

import java.io.PrintWriter;

public class PrinterPrintWriter implements Printer {
    PrintWriter p;

    public PrinterPrintWriter(PrintWriter p) {
        this.p = p;
    }

    public void print(char c) {
        p.print(c);
    }

    public void print(String s) {
        p.print(s);
    }

    public void println() {
        p.println();
    }

    public void println(String s) {
        p.println(s);
    }

    /**
     * Closes the wrapped PrintWriter itself, so the caller's writer is unusable afterwards.
     */
    public void close() {
        p.close();
    }

}
