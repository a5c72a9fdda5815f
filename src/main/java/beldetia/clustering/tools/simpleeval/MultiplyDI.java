/*
 * Multiplies a double subexpression by an int one and yields a double. Usage marking reaches both
 * operands, as in the other binary operators.
 */
package beldetia.clustering.tools.simpleeval;

public class MultiplyDI implements OperatorDouble {
    OperatorDouble op1;
    OperatorInt op2;

    public MultiplyDI(OperatorDouble op1, OperatorInt op2) {
        this.op1 = op1;
        this.op2 = op2;
    }

    /**
     * The factor is wrapped as a constant DoubleVariable, so a later set on it leaves the factor
     * unchanged and compressed printing shows the number.
     */
    public MultiplyDI(double factor, OperatorInt op2) {
        op1 = new DoubleVariable(factor);
        this.op2 = op2;
    }

    /**
     * The int result is widened to double before multiplying, so 2.5 times 3 gives 7.5.
     */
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

    /**
     * Clearing and then setting both subtrees leaves each leaf under this node with used true.
     */
    public void checkUsage() {
        clearUsage();
        setUsage();
    }

    public boolean isUsed() {
        return true;
    }
}
