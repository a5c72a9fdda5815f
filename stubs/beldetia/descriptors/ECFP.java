/*
 * Stand-in for the maker's beldetia.descriptors.ECFP (not available): hands on to
 * CDK's CircularFingerprinter (length and diameter from ECFPParameters).
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.BitSet;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;

public class ECFP {
    final ECFPParameters params;
    BitSet bits = null;

    public ECFP(ECFPParameters params) {
        this.params = params;
    }

    public void generate(Molecule m) throws CDKException {
        int cls;
        switch (params.getDiameter()) {
            case 0: cls = CircularFingerprinter.CLASS_ECFP0; break;
            case 2: cls = CircularFingerprinter.CLASS_ECFP2; break;
            case 6: cls = CircularFingerprinter.CLASS_ECFP6; break;
            default: cls = CircularFingerprinter.CLASS_ECFP4; break;
        }
        bits = new CircularFingerprinter(cls, params.getLength()).getBitFingerprint(m.toCDK()).asBitSet();
    }
}
