package beldetia.clustering.backend.oa;

import beldetia.clustering.util.VectorUtils;
import beldetia.marvin.modelling.util.U;

import com.beldetia.calculations.util.CmdlineUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decode a file naming convention and(?) create files
 */
public class FilePS implements CreatePS<PrintStreamWrapper> {
    Log log = LogFactory.getLog(FilePS.class);

    /**
     * fnameParts, paramPositions and paramPaddedWidth describe the name together: slot i is
     * written as fnameParts[i], then the id param[paramPositions[i]] left padded with '0' to
     * paramPaddedWidth[i] digits.
     */
    String[] fnameParts;
    // where to find the id in the parameter list
    int[] paramPositions;
    // with of the generated id, init to 0 for no padding
    int[] paramPaddedWidth;

    /**
     * Construct FilePS from a description
     * @param name Filename with description
     */
    public FilePS(String name) {
        if (log.isDebugEnabled()) {
            log.debug("Construct " + name);
        }
        //
        // Without wildcards (only one output is required):
        // Use the parameter as is
        //
        int sp = name.indexOf('*');
        // sp and qp are the first '*' and the first '?'; only these can be given parameter
        // position 0.
        int qp = name.indexOf('?');
        if (sp == -1 && qp == -1) {
            if (log.isTraceEnabled()) {
                log.trace("No WC, use plain filename");
            }
            fnameParts = new String[]{name};
            paramPositions = new int[0];
            paramPaddedWidth = new int[0];
            return;
        }
        //
        // Parse the filename parameter to find the parts and "options"
        // of multiple outputs:
        // fnameParts will hold the name parts: always one more than
        // paramPositions e.g.
        // myblah_*_?.txt will have 3 fnameParts around 2 params:
        // fnameParts[]: { "myblah_"; "_"; ".txt" }
        // paramPositions[]: { 0, 1 }
        // and paramPaddedWidth[] contains the padding if any.
        //
        if (log.isTraceEnabled()) {
            log.trace("Parse parameters");
        }
        List<String> fnp = new ArrayList();
        List<Integer> ppos = new ArrayList();
        List<Integer> ppwd = new ArrayList();
        int i = 0;
        int pp = 1; // additional parameter position: 0 is reserved for "*"
        while (i < name.length()) {
            int end = name.length();
            int p = name.indexOf('*', i);
            int q = name.indexOf('?', i);
            // Cut at whichever wildcard comes first; with none left the rest of the name becomes
            // the last part.
            if (p != -1 && (p < q || q == -1)) {
                end = p;
            } else if (q != -1 && (q < p || p == -1)) {
                end = q;
            }
            String ss = name.substring(i, end);
            // A part ending in '0' and a digit right before a wildcard is a padding request, not
            // literal text: for "out_03*.txt" the part becomes "out_" and width 3 is recorded
            // below.
            if (end < name.length() && ss.length() >= 2 && ss.charAt(ss.length()-2) == '0' && Character.isDigit(ss.charAt(ss.length()-1))) {
                ss = ss.substring(0, ss.length()-2);
            }
            if (log.isTraceEnabled()) {
                log.trace("Next position: " + end + " p: " + p + " q: " + q + " i: " + i + " fnp: " + ss);
                if (end < name.length()) {
                    log.trace("..charAt(" + end + ")=" + name.charAt(end));
                }
            }
            fnp.add(ss);
            // Skip the wildcard itself. A name ending in a wildcard leaves no trailing part, so
            // fnameParts then has as many entries as paramPositions.
            i = end + 1;
            if (end < name.length()) {
                // The first '*' takes param[0], and a '?' takes it only when the name has no '*'.
                // Every other wildcard takes the next index in order of appearance, so "a?b*"
                // yields positions {1, 0}.
                if (end == sp) {
                    ppos.add(0);
                } else if (end == qp && sp == -1) {
                    // Use ? if no '*' is present
                    ppos.add(0);
                } else {
                    ppos.add(pp++);
                }
                // Same test as above but on the whole name, so a width is recorded exactly when
                // the prefix was stripped; "00*" strips the prefix but pads nothing.
                if (end >= 2 && name.charAt(end-2) == '0' && Character.isDigit(name.charAt(end-1))) {
                    ppwd.add(name.charAt(end-1) - '0');
                } else {
                    ppwd.add(0);
                }
            }
        }
        fnameParts = VectorUtils.toStringArray(fnp);
        paramPositions = VectorUtils.toIntArray(ppos);
        paramPaddedWidth = VectorUtils.toIntArray(ppwd);
        if (log.isTraceEnabled()) {
            log.trace("fnameParts: " + U.sel(fnameParts));
            log.trace("paramPositions: " + U.sel(paramPositions));
            log.trace("paramPaddedWidthL: " + U.sel(paramPaddedWidth));
        }
    }

    @Override
    /**
     * Get PS for a single file without additional parameters
     */
    public PrintStreamWrapper getPS() throws IOException {
        // The cast selects the array overload; getPSname accepts null only when the name has no
        // wildcards.
        return getPS((int[]) null);
    }

    /**
     * Get PS for a single file with a single parameter. It can be useful
     * for example to distribute the results to several files.
     * @param id
     * @return
     * @throws IOException
     */
    @Override
    public PrintStreamWrapper getPS(int id) throws IOException {
        return getPS(new int[]{id});
    }

    /**
     * Get PS for a single file with two parameters. It can be useful for
     * example to distribute the results to several files.
     * @param id
     * @return
     * @throws IOException
     */
    @Override
    public PrintStreamWrapper getPS(int id1, int id) throws IOException {
        // param[0] fills the slot at position 0 (first '*', or first '?' when there is no '*'),
        // and param[1] fills the next.
        return getPS(new int[]{id1, id});
    }

    @Override
    /**
     * Get help string describing the naming convention
     */
    public String getHelpString() {
        return
          "  Output file name can be specified using a string. Characters '*' and '?' are\n" +
            "  handled specially: The application might be able to distribute the output into\n" +
            "  several files (parts). Apart from the unique part ID more - not necessarily\n" +
            "  uniqe - identifier(s) might be available. Characters '*' and '?' might can be\n" +
            "  used to request spliting and specify file name generation.\n" +
            "  - If no '*' or '?' is given then the output will be a single file with\n" +
            "    the specified name.\n" +
            "  - First occurence of '*' or if it is not present, first occurence of '?'\n" +
            "    will be substituted with the uniqe part ID\n" +
            "  - Further occurence(s) of '*' and '?' will be substituted with the further\n" +
            "    id(s).\n" +
            "  - Use 0[0-9][*|?] to left pad the substitution with '0' character(s) to\n" +
            "    the desired length\n" +
            "  - Extra, not used '*' and '?' characters will be substituted with '_'\n" +
            "    characters.";
    }

    @Override
    public int getParamCount() {
        return paramPositions.length;
    }

    @Override
    public void setMaxParamCount(int n) {
        if (log.isDebugEnabled()) {
            log.debug("setMaxParamCount to " + n);
        }
        // Limits the name to n ids; nothing changes when it already uses n or fewer.
        if (n >= paramPositions.length) {
            return;
        }
        // Each dropped wildcard becomes '_' joined to the part after it, and its padding is
        // discarded: "a*b?c?d" with n = 2 becomes "a*b?c_d".
        String[] newFnameParts = new String[n+1];
        int[] newParamPositions = new int[n];
        int[] newParamPaddedWidth = new int[n];
        newFnameParts[0] = fnameParts[0];
        int p = 0;
        for (int i=0; i<paramPositions.length; i++) {
            // Positions run 0..count-1 without gaps, so exactly n slots are kept and the new
            // arrays are filled completely.
            if (paramPositions[i] >= n) {
                if (newFnameParts[p] == null) {
                    newFnameParts[p] = "";
                }
                newFnameParts[p] = newFnameParts[p] + "_" + fnameParts[i+1];
            } else {
                newParamPositions[p] = paramPositions[i];
                newParamPaddedWidth[p] = paramPaddedWidth[i];
                newFnameParts[p+1] = fnameParts[i+1];
                p++;
            }
        }
        this.fnameParts = newFnameParts;
        this.paramPositions = newParamPositions;
        this.paramPaddedWidth = newParamPaddedWidth;
        if (log.isTraceEnabled()) {
            log.trace("fnameParts: " + U.sel(fnameParts));
            log.trace("paramPositions: " + U.sel(paramPositions));
            log.trace("paramPaddedWidthL: " + U.sel(paramPaddedWidth));
        }
    }

    @Override
    public String toString() {
        StringBuffer ret = new StringBuffer();
        for (int i=0; i < fnameParts.length; i++) {
            ret.append(fnameParts[i]);
            if (i < paramPositions.length) {
                // Rebuilds the pattern from the parsed form, so after setMaxParamCount it shows
                // the reduced name.
                if (paramPaddedWidth[i] > 0) {
                    ret.append('0');
                    ret.append(paramPaddedWidth[i]);
                }
                if (paramPositions[i] == 0) {
                    ret.append('*');
                } else {
                    ret.append('?');
                }
            }
        }
        return ret.toString();
    }

    /**
     * Get a PS for the parameter list
     * @param param Parameter are used to define the destination of this output
     * @return
     * @throws IOException
     */
    @Override
    public PrintStreamWrapper getPS(int[] param) throws IOException {
        return new PrintStreamWrapper(CmdlineUtils.printStreamFromLocation(getPSname(param)), true);
    }

    String getPSname(int[] param) {
        if (log.isDebugEnabled()) {
            log.debug("getPSname: " + U.sel(param));
        }
        // The number of ids must equal the number of wildcards; with no wildcards, null or an
        // empty array is accepted.
        if (paramPositions.length == 0) {
            if (param != null && param.length > 0) {
                throw new IndexOutOfBoundsException();
            }
        } else if (param == null || paramPositions.length != param.length) {
            throw new IndexOutOfBoundsException();
        }
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < fnameParts.length; i++) {
            ret.append(fnameParts[i]);
            if (i < paramPositions.length) {
                // Example: "myblah_02*_?.txt" with {5, 12} gives "myblah_05_12.txt".
                String s = String.valueOf(param[paramPositions[i]]);
                if (paramPaddedWidth[i] > 0) {
                    // pad...
                    for (int j = paramPaddedWidth[i]; j > s.length(); j--) {
                        ret.append('0');
                    }
                }
                ret.append(s);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("PS name: " + ret.toString());
        }
        return ret.toString();
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
