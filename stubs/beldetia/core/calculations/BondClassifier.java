/*
 * Stand-in for the maker's beldetia.core.calculations.BondClassifier (not
 * available): classifies the bonds of a Molecule as ring or chain bonds.
 */
package beldetia.core.calculations;

import beldetia.struc.Molecule;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;

public class BondClassifier {

    /** Returns, per bond of m, whether it is a ring bond. */
    public boolean[] classify(Molecule m) {
        IAtomContainer c = m.toCDK();
        Cycles.markRingAtomsAndBonds(c);
        boolean[] ring = new boolean[m.getBondCount()];
        for (int i = 0; i < ring.length; i++) {
            ring[i] = c.getBond(i).isInRing();
        }
        return ring;
    }
}
