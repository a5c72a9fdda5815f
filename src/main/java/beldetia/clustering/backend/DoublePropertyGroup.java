/*
 * Read-only view of double aggregates: minimum, maximum, sum, average.
 */
package beldetia.clustering.backend;

public interface DoublePropertyGroup {
	double getMin();
	double getMax();
	double getSum();
	double getAvg();
}
