/*
 * Operator over Double that adds evaluateDouble, which returns a primitive double.
 */
package beldetia.clustering.tools.simpleeval;

public interface OperatorDouble extends Operator<Double> {
    public double evaluateDouble();
}
