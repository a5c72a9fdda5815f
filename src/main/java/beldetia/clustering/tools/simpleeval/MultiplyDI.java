package beldetia.clustering.tools.simpleeval;

public class MultiplyDI implements OperatorDouble {
    OperatorDouble op1;
    OperatorInt op2;

    public MultiplyDI(OperatorDouble some0, OperatorInt some1) {
        op1 = some0;
        op2 = some1;
    }

    public MultiplyDI(double some0, OperatorInt some1) {
        op1 = new DoubleVariable(some0);
        op2 = some1;
    }

    public double evaluateDouble() {
        return op1.evaluateDouble() * op2.evaluateInt();
    }

    public Double evaluate() {
        return new Double(evaluateDouble());
    }

    public String toString(boolean compressed) {
        return EvalUtil.toString(op1, op2, "*", getPrecedence(), compressed);
    }

    public int getPrecedence() {
        return 3;
    }

    public void clearUsage() {
        op1.clearUsage();
        op2.clearUsage();
    }

    public void setUsage() {
        op1.setUsage();
        op2.setUsage();
    }

    public void checkUsage() {
        clearUsage();
        setUsage();
    }

    public boolean isUsed() {
        return true;
    }
}
