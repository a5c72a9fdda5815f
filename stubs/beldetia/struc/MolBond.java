/*
 * Stand-in for the maker's beldetia.struc.MolBond (not available): a bond of the
 * Molecule stand-in's own graph. Type 1-3 are bond orders, AROMATIC an aromatic bond.
 */
package beldetia.struc;

public class MolBond {
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;

    final MolAtom a1;
    final MolAtom a2;
    int type;

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    public MolBond(MolAtom a1, MolAtom a2, int type) {
        this.a1 = a1;
        this.a2 = a2;
        this.type = type;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == a1 ? a2 : a1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        if (this.type != type) {
            this.type = type;
            a1.hDirty = true;
            a2.hDirty = true;
        }
    }

    /** Valence that the bond takes from each of its atoms. */
    int valence() {
        return type == AROMATIC ? 1 : type;
    }

    /** The stand-in keeps no bond flags besides the type: nothing to set. */
    public void setFlags(int flags, int mask) {
    }
}
