package beldetia.clustering.tools.simpleeval;

public class DoubleVariable implements OperatorDouble {
    String          name;
    double          value = 0.;
    boolean         used = false;
    boolean         constant;

    public DoubleVariable(String some) {
        name = some;
        constant = false;
    }

    public DoubleVariable(double some) {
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

    public Double evaluate() {
        return new Double(value);
    }

    public double evaluateDouble() {
        return value;
    }

    public double set(double some) {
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
