/*
 * Expression node contract: evaluation to T, printing, a precedence for bracketing, and a usage
 * flag.
 */
package beldetia.clustering.tools.simpleeval;

public interface Operator <T> {
    public T evaluate();
    public String toString(boolean compressed);
    public int getPrecedence();
    public void clearUsage();
    public void setUsage();
    public void checkUsage();
    public boolean isUsed();
}
