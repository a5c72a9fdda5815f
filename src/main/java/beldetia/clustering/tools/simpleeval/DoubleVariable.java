/*
 * Double leaf of an expression tree: either a named variable whose value set can change, or a
 * fixed constant. It also carries the used flag that enclosing operators toggle.
 */
package beldetia.clustering.tools.simpleeval;

public class DoubleVariable implements OperatorDouble {
    String          name;
    double          value = 0.;
    boolean         used = false;
    boolean         constant;

    public DoubleVariable(String name) {
        this.name = name;
        constant = false;
    }

    public DoubleVariable(double value) {
        name = null;
        this.value = value;
        constant = true;
    }

    /**
     * Compressed output gives a variable's name; constants, and all uncompressed output, give the
     * value, so x holding 1.5 prints x or 1.5.
     */
    public String toString(boolean compressed) {
        if (compressed && !constant)
            return name;
        else
            return ""+value;
    }

    public Double evaluate() {
        return new Double(value);
    }

    public double evaluateDouble() {
        return value;
    }

    /**
     * Returns its argument even for a constant, whose stored value stays unchanged.
     */
    public double set(double value) {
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

    public void checkUsage() {
    }

    public boolean isUsed() {
        return used;
    }
}
