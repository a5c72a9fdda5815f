/*
 * Stand-in for the maker's beldetia.descriptors.ECFPParameters (not available): the
 * ECFP settings. Defaults or the <length>, <diameter> and <keepCounts> elements of a
 * configuration XML (given as text or as a file).
 */
package beldetia.descriptors;

import java.io.File;

public class ECFPParameters {
    int length = 1024;
    int diameter = 4;
    boolean keepCounts = false;

    public ECFPParameters() {
    }

    public ECFPParameters(String xml) {
        length = CFParameters.value(xml, "length", length);
        diameter = CFParameters.value(xml, "diameter", diameter);
        keepCounts = xml.matches("(?is).*<keepCounts>\\s*true\\s*</keepCounts>.*");
    }

    public ECFPParameters(File f) {
        this(CFParameters.read(f));
    }

    public int getLength() {
        return length;
    }

    public int getDiameter() {
        return diameter;
    }

    public boolean getKeepCounts() {
        return keepCounts;
    }
}
