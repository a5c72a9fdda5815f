/*
 * Stand-in for the maker's beldetia.descriptors.CFParameters (not available): the
 * chemical fingerprint settings. Defaults or the <length>, <bondCount> and <bitCount>
 * elements of a configuration XML (given as text or as a file).
 */
package beldetia.descriptors;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CFParameters {
    int length = 1024;
    int bondCount = 7;
    int bitCount = 3;

    public CFParameters() {
    }

    public CFParameters(String xml) {
        length = value(xml, "length", length);
        bondCount = value(xml, "bondCount", bondCount);
        bitCount = value(xml, "bitCount", bitCount);
    }

    public CFParameters(File f) {
        this(read(f));
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static int value(String xml, String tag, int def) {
        Matcher m = Pattern.compile("<" + tag + ">\\s*(\\d+)\\s*</" + tag + ">", Pattern.CASE_INSENSITIVE).matcher(xml);
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    public int getLength() {
        return length;
    }

    public int getBondCount() {
        return bondCount;
    }

    public int getBitCount() {
        return bitCount;
    }
}
