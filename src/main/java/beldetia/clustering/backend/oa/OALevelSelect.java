/*
 * Turns a relative level phrase such as "lower+2" or "upper-1" into an absolute hierarchy level
 * once the number of levels is known. parseStatement reads the phrase into a direction (counting
 * from the bottom or from the top) and a distance. getLevel maps that onto a given level count,
 * and toString writes it back in the same syntax.
 */
package beldetia.clustering.backend.oa;

/**
 * Utility to convert a hierarchy level parameter into an absolute level number
 * This way levels are 
 * 1. Independent from total level number
 * 2. Independent from maximal value present in HC (can't used "Highest")
 * 3. and equal for leafs and clusters
 */
public class OALevelSelect {
    boolean upper = false;
    boolean lower = false;
    int dist = 0;
    public final static OALevelSelect LOWEST = new OALevelSelect(false, true, 0);
    public final static OALevelSelect HIGHEST = new OALevelSelect(true, false, 0);

    private OALevelSelect() {
    }

    private OALevelSelect(boolean upper, boolean lower, int dist) {
        this.upper = upper;
        this.lower = lower;
        this.dist = dist;
    }

    /**
     * Upper counts down from the top level, levelCount-1, but not below 1; lower counts up from 1
     * but not past levelCount-1. With 5 levels, upper with distance 1 gives max(3,1)=3, and lower
     * with distance 5 gives min(4,6)=4. A selector with neither direction yields -1.
     */
    public int getLevel(int levelCount) {
        if (upper) {
            return Math.max(levelCount - dist - 1, 1);
        } else if (lower) {
            return Math.min(levelCount - 1, 1 + dist);
        } else {
            return -1;
        }
    }

    public static boolean checkSelectStatement(String s) {
        return parseStatement(s) != null;
    }

    public static OALevelSelect parseStatement(String s) {
        OALevelSelect ret = null;
        String sel = null;
        String num = null;
        // The phrase is split at the later of '+' and '-', so the sign only separates the word
        // from the distance; the distance is made absolute, and "upper+2" and "upper-2" both give
        // 2.
        int ip = s.indexOf('+');
        int im = s.indexOf('-');
        int i = Math.max(ip, im);
        if (i == -1) {
            sel = s;
        } else {
            sel = s.substring(0, i);
            num = s.substring(i + 1);
        }
        if (sel.equals("f") || sel.equals("fine") || sel.equals("finest") ||
                sel.equals("l") || sel.equals("lower") || sel.equals("lowest"))
        {
            ret = new OALevelSelect();
            ret.lower = true;
        } else if (sel.equals("r") || sel.equals("rough") || sel.equals("roughest") ||
                sel.equals("u") || sel.equals("upper"))
        {
            ret = new OALevelSelect();
            ret.upper = true;
        } else {
            return null;
        }
        // A distance that isn't a number, as in "lower+x" or an empty one in "lower+", rejects the
        // whole phrase with null instead of using 0.
        if (num != null) {
            try {
                ret.dist = Math.abs(Integer.parseInt(num));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // With distance 0 only the direction word is written, so "f" parses and prints back as
        // "lower".
        String ret = null;
        if (upper) {
            ret = "upper";
            if (dist > 0) {
                ret += "-" + dist;
            }
        } else if (lower) {
            ret = "lower";
            if (dist > 0) {
                ret += "+" + dist;
            }
        }
        return ret;
    }

}
