/*
 * Abstracts character, string and line output, plus closing, behind one replaceable sink.
 */
package beldetia.clustering.tools.simplexml.create;

public interface Printer {
    public void print(char c);
    public void print(String s);

    public void println();
    public void println(String s);

    public void close();
}
