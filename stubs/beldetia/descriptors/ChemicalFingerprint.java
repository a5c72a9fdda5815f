/*
 * Stand-in for the maker's beldetia.descriptors.ChemicalFingerprint (not available):
 * hands on to CDK's path based hashed Fingerprinter (length and path bond count
 * from CFParameters).
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.BitSet;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;

public class ChemicalFingerprint {
    final CFParameters params;
    BitSet bits = null;

    public ChemicalFingerprint(CFParameters params) {
        this.params = params;
    }

    public void generate(Molecule m) throws CDKException {
        bits = new Fingerprinter(params.getLength(), params.getBondCount()).getBitFingerprint(m.toCDK()).asBitSet();
    }
}
