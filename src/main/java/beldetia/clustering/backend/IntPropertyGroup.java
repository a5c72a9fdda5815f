/*
 * Reports max, min, sum and average of an integer property.
 */
package beldetia.clustering.backend;

public interface IntPropertyGroup {
	public int getMax();
    public int getMin();
    public int getSum();
    public double getAvg();
}
