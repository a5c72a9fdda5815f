/*
 * Int leaf of an expression tree, built either as a named variable or as a constant, with a used
 * flag that operators above it clear and set through the usage calls.
 */
package beldetia.clustering.tools.simpleeval;

/**
 * A {@link Operator Operator} containing an int variable.
 *
 */
public class IntVariable implements OperatorInt {
    String          name;
    boolean         constant;
    int             value = 0;
    boolean         used = false;

    public IntVariable(String name) {
        this.name = name;
        constant = false;
    }

    public IntVariable(int value) {
        name = null;
        this.value = value;
        constant = true;
    }

    /**
     * Only a non-constant in compressed mode prints its name; otherwise the current number is
     * printed, e.g. n holding 4 gives n or 4.
     */
    public String toString(boolean compressed) {
        if (compressed && !constant)
            return name;
        else
            return ""+value;
    }

    public Integer evaluate() {
        return new Integer(value);
    }

    public int evaluateInt() {
        return value;
    }

    /**
     * A constant ignores the write, but the argument is still returned, so set(7) on constant 2
     * returns 7 while evaluateInt stays 2.
     */
    public int set(int value) {
        if (!constant)
            this.value = value;
        return value;
    }

    public int getPrecedence() {
        return 0;
    }

    public void clearUsage() {
        used = false;
    }

    public void setUsage() {
        used = true;
    }

    /**
     * A leaf has no children, so there is nothing to walk.
     */
    public void checkUsage() {
    }

    public boolean isUsed() {
        return used;
    }
}
