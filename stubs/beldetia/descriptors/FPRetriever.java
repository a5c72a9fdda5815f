/*
 * Stand-in for the maker's beldetia.descriptors.FPRetriever (not available): gives
 * the stand-in fingerprints as int words (bit i in word i/32, most significant bit
 * first) and writes such words as text.
 */
package beldetia.descriptors;

import java.util.BitSet;

public class FPRetriever {

    public static int[] getFP(ChemicalFingerprint fp) {
        return words(fp.bits, fp.params.getLength());
    }

    public static int[] getECFPFP(ECFP fp) {
        return fp.bits == null ? null : words(fp.bits, fp.params.getLength());
    }

    static int[] words(BitSet bits, int length) {
        int[] ret = new int[(length + 31) / 32];
        for (int i = bits.nextSetBit(0); i >= 0 && i < length; i = bits.nextSetBit(i + 1)) {
            ret[i / 32] |= 1 << (31 - i % 32);
        }
        return ret;
    }

    public static String toBinaryString(int[] fp) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fp.length; i++) {
            if (i > 0) {
                b.append('|');
            }
            String s = Integer.toBinaryString(fp[i]);
            for (int j = s.length(); j < 32; j++) {
                b.append('0');
            }
            b.append(s);
        }
        return b.toString();
    }

    public static String toDecimalString(int[] fp) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fp.length; i++) {
            if (i > 0) {
                b.append(' ');
            }
            b.append(fp[i]);
        }
        return b.toString();
    }
}
