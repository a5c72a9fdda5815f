/*
 * Stand-in for the maker's beldetia.struc.MolAtom (not available): an atom of the
 * Molecule stand-in's own graph, with its implicit hydrogen count kept right after
 * each change (recomputed from the default valences when element, charge or bond
 * types change or an aromatic bond goes; adjusted by the bond order when another
 * bond is added or removed).
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class MolAtom {
    private static final String[] SYMBOLS = {"*", "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co",
        "Ni", "Cu", "Zn", "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc",
        "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe"};

    int atno;
    int charge;
    int massno;
    int hcount;
    boolean hDirty;
    final List<MolBond> bonds = new ArrayList<MolBond>();

    MolAtom(int atno, int charge, int massno, int hcount) {
        this.atno = atno;
        this.charge = charge;
        this.massno = massno;
        this.hcount = hcount;
    }

    public void setAtno(int atno) {
        if (this.atno != atno) {
            this.atno = atno;
            hDirty = true;
        }
    }

    public void setCharge(int charge) {
        if (this.charge != charge) {
            this.charge = charge;
            hDirty = true;
        }
    }

    public String getSymbol() {
        return atno >= 0 && atno < SYMBOLS.length ? SYMBOLS[atno] : "*";
    }

    static int atnoOf(String symbol) {
        for (int i = 0; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(symbol)) {
                return i;
            }
        }
        return 0;
    }

    public int getImplicitHcount() {
        if (hDirty) {
            hcount = valenceHcount();
            hDirty = false;
        }
        return hcount;
    }

    /** Hydrogens that fill the smallest default valence the atom's bonds fit in. */
    private int valenceHcount() {
        int used = 0;
        boolean aromatic = false;
        for (MolBond b : bonds) {
            used += b.valence();
            aromatic |= b.type == MolBond.AROMATIC;
        }
        if (aromatic) {
            used++;
        }
        int[] vals;
        int q = charge;
        switch (atno) {
            case 1: case 9: case 17: case 35: case 53: vals = new int[]{1}; q = -Math.abs(charge); break;
            case 5: vals = new int[]{3}; q = -Math.abs(charge); break;
            case 6: case 14: vals = new int[]{4}; q = -Math.abs(charge); break;
            case 7: case 15: vals = new int[]{3, 5}; break;
            case 8: vals = new int[]{2}; break;
            case 16: case 34: vals = new int[]{2, 4, 6}; break;
            default: return 0;
        }
        for (int v : vals) {
            if (v + q >= used) {
                return v + q - used;
            }
        }
        return 0;
    }

    void bondChanged(MolBond b, boolean added) {
        if (b.type == MolBond.AROMATIC) {
            hDirty = true;
        } else if (!hDirty) {
            hcount = Math.max(0, hcount + (added ? -b.valence() : b.valence()));
        }
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] ret = new MolAtom[bonds.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getLigand(i);
        }
        return ret;
    }

    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    /** Clears the isotope label. */
    public void clear() {
        massno = 0;
    }

    /** The stand-in keeps no atom flags: nothing to set. */
    public void setFlags(int flags) {
    }

    /** The stand-in keeps no query properties: nothing to clear. */
    public void clearQProps() {
    }

    /** The stand-in keeps no extra labels: nothing to clear. */
    public void clearExtraLabel() {
    }
}
