/*
 * Double product of two subexpressions, evaluated recursively on each call with no caching. Its
 * usage calls pass down to both operands.
 */
package beldetia.clustering.tools.simpleeval;

public class MultiplyDD implements OperatorDouble {
    OperatorDouble op1, op2;

    public MultiplyDD(OperatorDouble op1, OperatorDouble op2) {
        this.op1 = op1;
        this.op2 = op2;
    }

    public double evaluateDouble() {
        return op1.evaluateDouble() * op2.evaluateDouble();
    }

    public Double evaluate() {
        return new Double(evaluateDouble());
    }

    public String toString(boolean compressed) {
        return EvalUtil.toString(op1, op2, "*", getPrecedence(), compressed);
    }

    /**
     * 3, below PlusDD's 4; this value goes to EvalUtil.toString along with both operands.
     */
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
     * Clears the subtree first, then marks it, so every leaf reachable from here ends with used
     * true.
     */
    public void checkUsage() {
        clearUsage();
        setUsage();
    }

    public boolean isUsed() {
        return true;
    }
}
