/*
 * Stand-in for the maker's beldetia.struc.SelectionMolecule (not available): a set
 * of atoms of a Molecule, such as one fragment.
 */
package beldetia.struc;

import java.util.List;

public class SelectionMolecule {
    private final List<MolAtom> atoms;

    SelectionMolecule(List<MolAtom> atoms) {
        this.atoms = atoms;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }
}
