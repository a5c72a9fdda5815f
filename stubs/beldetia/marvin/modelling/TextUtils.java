/*
 * Stand-in for the maker's beldetia.marvin.modelling.TextUtils (not available):
 * the number and time formatting that JKlustor calls, on plain Java.
 */
package beldetia.marvin.modelling;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TextUtils {

    /** Formats with at most the given number of decimals, trailing zeros dropped. */
    public static String formatNumber(double d, int decimals) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return String.valueOf(d);
        }
        BigDecimal b = new BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
    }

    /** Formats milliseconds as seconds with three decimals: "s.mmm". */
    public static String formatTimeSMMM(long ms) {
        return String.format("%d.%03d", ms / 1000, Math.abs(ms % 1000));
    }
}
