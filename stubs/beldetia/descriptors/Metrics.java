/*
 * Stand-in for the maker's beldetia.descriptors.Metrics (not available): bit counts
 * and the Tanimoto and Euclidean dissimilarities, on plain Java.
 */
package beldetia.descriptors;

public class Metrics {

    public static int calcBitCount(int word) {
        return Integer.bitCount(word);
    }

    /** Tanimoto dissimilarity of two binary fingerprints: 1 - |a & b| / |a | b|. */
    public static double binaryTanimoto(int[] a, int[] b) {
        int and = 0;
        int or = 0;
        for (int i = 0; i < a.length; i++) {
            and += Integer.bitCount(a[i] & b[i]);
            or += Integer.bitCount(a[i] | b[i]);
        }
        return or == 0 ? 0.0 : 1.0 - (double) and / or;
    }

    /** Tanimoto dissimilarity of two real vectors: 1 - ab / (aa + bb - ab). */
    public static double tanimoto(float[] a, float[] b) {
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        double d = aa + bb - ab;
        return d == 0 ? 0.0 : 1.0 - ab / d;
    }

    public static double euclidean(float[] a, float[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            double d = a[i] - b[i];
            s += d * d;
        }
        return Math.sqrt(s);
    }
}
