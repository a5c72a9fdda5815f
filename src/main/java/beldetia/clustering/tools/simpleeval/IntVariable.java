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

    public IntVariable(String some) {
        name = some;
        constant = false;
    }

    public IntVariable(int some) {
        name = null;
        value = some;
        constant = true;
    }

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

    public int set(int some) {
        if (!constant)
            value = some;
        return some;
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

    public void checkUsage() {
    }

    public boolean isUsed() {
        return used;
    }
}
