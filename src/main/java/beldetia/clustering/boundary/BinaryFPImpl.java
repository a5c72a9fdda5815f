/*
 * Computes distances, containment and equality between binary fingerprints stored as int arrays,
 * where each int packs 32 bits. Packed descriptors are compared directly by counting bits, and
 * linearize expands them to one float per bit so they can be compared with linear descriptors and
 * averaged through MeanResultImpl. Both calcDistance variants switch on the metric held in the
 * shared factory field f.m, so the factory must have set it first.
 */
package beldetia.clustering.boundary;

import beldetia.clustering.util.RandomAccess;
import beldetia.descriptors.FPRetriever;
import beldetia.descriptors.Metrics;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class BinaryFPImpl
        implements ComparableDescriptor,
                   LinearDescriptor {
    
    BinaryFPFactory f;
    Log log = LogFactory.getLog(BinaryFPImpl.class);

    public BinaryFPImpl(BinaryFPFactory f) {
        this.f = f;
    }

    enum metrics {
        tanimoto,
        manhattan,
        euclid,
        euclidsqr,
        commonbits
    }

    /**
     * For 0/1 bits the squared difference equals the absolute difference, so manhattan and
     * euclidsqr both give the fraction of differing bits, and euclid gives its square root.
     * Example with one int: 8 differing bits gives 8/32 = 0.25, and euclid gives 0.5. Commonbits
     * gives the fraction of bits not set in both. The loops run over fp1's length.
     */
    public double calcDistance(CDescriptor m1, CDescriptor m2) {
        if(m1 == null || m2 == null) {
            if(log.isErrorEnabled())
                log.error("null descriptor passed, distance NaN");
            return Double.NaN;
        }
        try {
            int[] fp1 = ((CDescriptorImpl)m1).getDesc();
            int[] fp2 = ((CDescriptorImpl)m2).getDesc();
            double dis = 0;
            switch (f.m) {
                case euclid:
                    for (int i = 0; i < fp1.length; i++) {
                        dis += Metrics.calcBitCount(fp1[i] ^ fp2[i]);
                    }
                    // Dividing by the total bit count scales the result into 0..1. Zero-length
                    // arrays give 0/0, which is NaN.
                    dis /= ((double)Integer.SIZE * fp1.length);
                    dis = Math.sqrt(dis);
                    break;
                case euclidsqr:
                case manhattan:
                    for (int i = 0; i < fp1.length; i++) {
                        dis += Metrics.calcBitCount(fp1[i] ^ fp2[i]);
                    }
                    dis /= ((double)Integer.SIZE * fp1.length);
                    break;
                case tanimoto:
                    dis = Metrics.binaryTanimoto(fp1, fp2);
                    break;
                case commonbits:
                    dis = 0;
                    for (int i = 0; i < fp1.length; i++)
                        dis += Integer.SIZE - Metrics.calcBitCount(fp1[i] & fp2[i]);
                    dis /= (double) Integer.SIZE * fp1.length;
                    break;
            }
            // A NaN result, for example from empty fingerprints, is logged and reported as 0.0,
            // which means identical.
            if(Double.isNaN(dis)) {
                if(log.isErrorEnabled())
                    log.error("Dissimilarity is NaN. Return 0.0, fingerprints: " + toString(m1) + " and " + toString(m2));
                return 0.0;
            }
            return dis;
        } catch(Exception e) {
            if(log.isErrorEnabled())
                log.error("Exception calculating distance, use NaN", e);
            return Double.NaN;
        }
    }

    /**
     * Expands the packed side so both operands are per-bit float vectors.
     */
    public double calcDistance(CDescriptor desc1, LDescriptor desc2) {
        LDescriptor ld = linearize(desc1);
        return calcDistance(ld, desc2);
    }

    /**
     * For vectors of 0s and 1s, each case matches its packed counterpart. Nothing is caught here,
     * so cast failures reach the caller.
     */
    public double calcDistance(LDescriptor desc1, LDescriptor desc2) {
        float[] fp1 = ((LDescriptorImpl)desc1).getDesc();
        float[] fp2 = ((LDescriptorImpl)desc2).getDesc();
        double dis = 0;
        switch (f.m) {
            case euclid:
                dis = Metrics.euclidean(fp1, fp2) / Math.sqrt(fp1.length);
                break;
            case euclidsqr:
                dis = Metrics.euclidean(fp1, fp2);
                // Gives the squared Euclidean distance divided by the length: d * (d / n) = d²/n.
                dis *= dis / fp1.length;
                break;
            case manhattan:
                for (int i = 0; i < fp1.length; i++) {
                    dis += Math.abs(fp1[i] - fp2[i]);
                }
                dis /= fp1.length;
                break;
            case tanimoto:
                dis = Metrics.tanimoto(fp1, fp2);
                break;
            case commonbits:
                for (int i = 0; i < fp1.length; i++)
                    dis += 1.0 - Math.min(fp1[i], fp2[i]);
                dis /= fp1.length;
                break;
        }
        if(Double.isNaN(dis)) {
            if(log.isErrorEnabled())
                log.error("Dissimilarity is NaN. Return 0.0");
            return 0.0;
        }
        return dis;
    }

    /**
     * An empty collection has no mean, so null is returned instead of a MeanResultImpl.
     */
    public LinearDescriptor.MeanResult calcMean(RandomAccess<CDescriptor> desc) {
        if(desc.size() == 0)
            return null;
        return new MeanResultImpl(this, desc);
    }

    public abstract CDescriptor constructDescriptor(Molecule m);

    /**
     * True when every bit set in inner is also set in outer. Example: outer 1110, inner 0110; 0110
     * & 1110 = 0110, which matches inner.
     */
    public boolean contains(CDescriptor outer, CDescriptor inner) {
        int[] fpO = ((CDescriptorImpl)outer).getDesc();
        int[] fpI = ((CDescriptorImpl)inner).getDesc();
        for (int i = 0; i < fpO.length; i++) {
            if (fpI[i] != (fpO[i] & fpI[i]))
                return false;
        }
        return true;
    }

    /**
     * Only fp1's length is compared, so extra trailing ints in fp2 are ignored.
     */
    public boolean equals(CDescriptor m1, CDescriptor m2) {
        int[] fp1 = ((CDescriptorImpl)m1).getDesc();
        int[] fp2 = ((CDescriptorImpl)m2).getDesc();
        for (int i = 0; i < fp1.length; i++) {
            if (fp1[i] != fp2[i])
                return false;
        }
        return true;
    }

    public ComparableDescriptor.Factory getFactory() {
        return f;
    }

    public LDescriptor linearize(CDescriptor desc) {
        int[] fp = ((CDescriptorImpl)desc).getDesc();
        float[] ret = new float[Integer.SIZE * fp.length];
        int pos = 0;
        // one float per bit, most significant bit of each int first
        for(int i = 0; i < fp.length; i++) {
            for(int j = 0; j < Integer.SIZE; j++) {
                // Example: the int 1 gives 31 zeros followed by a single 1 for that block.
                ret[pos++] = ((fp[i] & (1 << (31 - j))) == 0)?0:1;
            }
        }
        return new LDescriptorImpl(ret);
    }

    /**
     * Splits on tabs and spaces and parses each token as a decimal int. An empty string yields a
     * zero-length fingerprint. Any token that is not an int is logged and gives null.
     */
    public CDescriptor parseString(String s) {
        try {
            StringTokenizer st = new StringTokenizer(s, "\t ");
            int l = st.countTokens();
int[] fp = new int[l];
            for(int i = 0; i < fp.length; i++)
                fp[i] = Integer.parseInt(st.nextToken());
            return new CDescriptorImpl(fp);
        } catch(Exception e) {
            if(log.isErrorEnabled())
                log.error("Exception constructing descripptor from " + s, e);
            return null;
        }
    }

    public String toHumanReadableString(CDescriptor desc) {
        return FPRetriever.toBinaryString(((CDescriptorImpl)desc).getDesc());
    }

    public String toString(CDescriptor desc) {
        return FPRetriever.toDecimalString(((CDescriptorImpl)desc).getDesc());
    }
}
