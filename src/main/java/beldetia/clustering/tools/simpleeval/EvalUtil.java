/*
 * Renders a binary expression as text, bracketing each operand as precedence requires.
 */
package beldetia.clustering.tools.simpleeval;

public class EvalUtil {
    public static String toString(Operator op1, Operator op2, String operatorString, int myPrecedence, boolean compressed) {
        StringBuffer    ret = new StringBuffer();
        // Only an operand with a larger precedence number than this operator gets brackets: at
        // myPrecedence 2, an operand at 3 is wrapped, and one at 2 is not.
        if (op1.getPrecedence() > myPrecedence)
            ret.append('(');
        ret.append(op1.toString(compressed));
        if (op1.getPrecedence() > myPrecedence)
            ret.append(')');
        ret.append(operatorString);

        if (op2.getPrecedence() > myPrecedence)
            ret.append('(');
        ret.append(op2.toString(compressed));
        if (op2.getPrecedence() > myPrecedence)
            ret.append(')');

        return ret.toString();
    }
}
