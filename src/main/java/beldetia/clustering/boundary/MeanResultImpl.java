/*
 * Computes the per-bit mean of a set of bit-packed fingerprints and, on first request, finds the
 * set member nearest to that mean. The constructor builds the mean at once. The getters compute
 * the representant lazily, through a shared cache.
 */
package beldetia.clustering.boundary;

import beldetia.clustering.util.RandomAccess;

class MeanResultImpl implements LinearDescriptor.MeanResult {

    RandomAccess<CDescriptor> desc;
    LDescriptor mean;
    CDescriptor meanRepr = null;
    int meanReprIndex = 0;
    double representantDistance = 0;
    LinearDescriptor linearDescriptor;

    MeanResultImpl(LinearDescriptor linearDescriptor, RandomAccess<CDescriptor> desc) {
        this.desc = desc;
        this.linearDescriptor = linearDescriptor;

        float sums[] = null;
        for (int n = 0; n < desc.size(); n++) {
            // Each descriptor must be a CDescriptorImpl; its int array holds the bits, and the
            // first array sets the length of the mean vector.
            int fingerprint[] = ((CDescriptorImpl) desc.get(n)).getDesc();
            if (sums == null) {
                sums = new float[fingerprint.length * Integer.SIZE];
            }
            int idx = 0;
            for (int i = 0; i < fingerprint.length; i++) {
                for (int j = 0; j < Integer.SIZE; j++) {
                    // Bits are read most significant first, so bit 31 of int i goes to slot i*32.
                    // For example, if two of three fingerprints have that top bit set, sums[0]
                    // ends at 2.
                    sums[idx++] += (fingerprint[i] & (1 << (31 - j))) == 0 ? 0 : 1;
                }
            }
        }
        for (int i = 0; i < sums.length; i++) {
            // Turns counts into fractions: in the example above, 2 / 3 gives about 0.667.
            sums[i] = (float) ((double) sums[i] / desc.size());
        }
        mean = new LDescriptorImpl(sums);
    }

    public LDescriptor getMean() {
        return mean;
    }

    public CDescriptor getMeanRepresentant() {
        // A null meanRepr marks the representant as not yet computed, so the scan runs at most
        // once.
        if (meanRepr == null) {
            for (int i = 0; i < desc.size(); i++) {
                CDescriptor cd = desc.get(i);
                double dist = linearDescriptor.calcDistance(cd, mean);
                // The strict comparison keeps the earliest descriptor when distances tie.
                if (meanRepr == null || dist < representantDistance) {
                    meanRepr = cd;
                    representantDistance = dist;
                    meanReprIndex = i;
                }
            }
        }
        return meanRepr;
    }

    public double getRepresentantDistance() {
        // Called only to make sure the lazy scan has filled the field.
        getMeanRepresentant();
        return representantDistance;
    }

    public int getMeanRepresentantIndex() {
        getMeanRepresentant();
        return meanReprIndex;
    }
}
