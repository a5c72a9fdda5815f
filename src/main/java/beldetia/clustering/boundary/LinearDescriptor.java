/*
 * Maps descriptors to a linear form and measures distance from a descriptor to a linear form or
 * between two linear forms. Its mean over a collection returns a MeanResult, which holds the mean
 * plus a representant, its index and its distance.
 */
package beldetia.clustering.boundary;

import beldetia.clustering.util.RandomAccess;

public interface LinearDescriptor {
    public LDescriptor linearize(CDescriptor desc);
    public double calcDistance(CDescriptor desc, LDescriptor ld);
    public double calcDistance(LDescriptor desc1, LDescriptor desc2);
    public MeanResult calcMean(RandomAccess<CDescriptor> desc);
    
    public static interface MeanResult {
        public LDescriptor getMean();
        public CDescriptor getMeanRepresentant();
        public int getMeanRepresentantIndex();
        public double getRepresentantDistance();
    }
}
