package beldetia.clustering.boundary;

public abstract class BinaryFPFactory implements ComparableDescriptor.Factory {
    BinaryFPImpl.metrics m = null;

    //Dissimilarity metric of FP. Possible values: metrics enum.
    //Default: tanimoto
}
