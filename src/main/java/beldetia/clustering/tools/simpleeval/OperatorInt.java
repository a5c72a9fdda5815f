/*
 * Operator over Integer that adds evaluateInt, which returns a primitive int.
 */
package beldetia.clustering.tools.simpleeval;

public interface OperatorInt extends Operator<Integer> {
    public int evaluateInt();
}
