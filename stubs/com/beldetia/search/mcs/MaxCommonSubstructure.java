/*
 * Stand-in for the maker's maximum common substructure search (com.beldetia.search.mcs,
 * not available): hands on to CDK's SMSD (org.openscience.cdk.smsd in cdk-legacy).
 * FAST uses SMSD's CDKMCS, NORMAL its more thorough MCSPlus. In connected mode
 * the result is one connected common fragment; otherwise the search is repeated on
 * what is left, and further common fragments of at least minExtraFragmentSize atoms
 * are kept too.
 */
package com.beldetia.search.mcs;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.smsd.Isomorphism;
import org.openscience.cdk.smsd.interfaces.Algorithm;

public class MaxCommonSubstructure {
    private final SearchMode mode;
    private final boolean connected;
    private final int minExtraFragmentSize;

    public MaxCommonSubstructure(SearchMode mode, boolean connected, int minExtraFragmentSize) {
        this.mode = mode;
        this.connected = connected;
        this.minExtraFragmentSize = minExtraFragmentSize;
    }

    /**
     * Returns the common substructure of a and b as a part of a, or null when
     * they share no atom.
     */
    public Molecule find(Molecule a, Molecule b) throws CDKException {
        int[] map = new int[a.getAtomCount()];
        Arrays.fill(map, -1);
        boolean[] usedA = new boolean[a.getAtomCount()];
        boolean[] usedB = new boolean[b.getAtomCount()];
        boolean first = true;
        while (true) {
            int[] ia = new int[a.getAtomCount()];
            int[] ib = new int[b.getAtomCount()];
            Molecule ra = rest(a, usedA, ia);
            Molecule rb = rest(b, usedB, ib);
            if (ra.getAtomCount() == 0 || rb.getAtomCount() == 0) {
                break;
            }
            Isomorphism iso = new Isomorphism(mode == SearchMode.NORMAL ? Algorithm.MCSPlus : Algorithm.CDKMCS, true);
            iso.init(ra.toCDK(), rb.toCDK(), true, false);
            iso.setChemFilters(true, true, true);
            Map<Integer, Integer> m = iso.getFirstMapping();
            if (m == null || m.isEmpty()) {
                break;
            }
            int[] part = new int[ra.getAtomCount()];
            Arrays.fill(part, -1);
            for (Map.Entry<Integer, Integer> e : m.entrySet()) {
                part[e.getKey()] = e.getValue();
            }
            keepWholeAromaticRings(ra, rb, part);
            List<Integer> comp = largestComponent(ra, rb, part);
            if (comp.isEmpty()) {
                break;
            }
            if (!first && comp.size() < minExtraFragmentSize) {
                break;
            }
            for (int i : comp) {
                map[ia[i]] = ib[part[i]];
                usedA[ia[i]] = true;
                usedB[ib[part[i]]] = true;
            }
            first = false;
            if (connected) {
                break;
            }
        }
        if (first) {
            return null;
        }
        Molecule ret = a.cloneMolecule();
        ret.setName(null);
        ret.clearProperties();
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < a.getAtomCount(); i++) {
            atoms.add(ret.getAtom(i));
        }
        for (int i = 0; i < a.getAtomCount(); i++) {
            for (int j = i + 1; j < a.getAtomCount(); j++) {
                MolBond bij = atoms.get(i).getBondTo(atoms.get(j));
                if (bij != null && (map[i] < 0 || map[j] < 0 || b.getAtom(map[i]).getBondTo(b.getAtom(map[j])) == null)) {
                    ret.removeBond(bij);
                }
            }
        }
        for (int i = a.getAtomCount() - 1; i >= 0; i--) {
            if (map[i] < 0) {
                ret.removeAtom(atoms.get(i));
            }
        }
        return ret;
    }

    /** m without the atoms already matched; idx gets each remaining atom's index in m. */
    private static Molecule rest(Molecule m, boolean[] used, int[] idx) {
        Molecule r = m.cloneMolecule();
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < r.getAtomCount(); i++) {
            atoms.add(r.getAtom(i));
        }
        int k = 0;
        for (int i = 0; i < used.length; i++) {
            if (used[i]) {
                r.removeAtom(atoms.get(i));
            } else {
                idx[k++] = i;
            }
        }
        return r;
    }

    /** Drops matched aromatic atoms until every kept one keeps all its aromatic bonds. */
    private static void keepWholeAromaticRings(Molecule a, Molecule b, int[] part) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < part.length; i++) {
                MolAtom ai = a.getAtom(i);
                for (int k = 0; part[i] >= 0 && k < ai.getBondCount(); k++) {
                    int j = atomIndex(a, ai.getLigand(k));
                    if (ai.getBond(k).getType() == MolBond.AROMATIC
                            && (part[j] < 0 || b.getAtom(part[i]).getBondTo(b.getAtom(part[j])) == null)) {
                        part[i] = -1;
                        changed = true;
                    }
                }
            }
        }
    }

    private static int atomIndex(Molecule m, MolAtom a) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i) == a) {
                return i;
            }
        }
        return -1;
    }

    /** The largest connected part of the match, through bonds present in both. */
    private static List<Integer> largestComponent(Molecule a, Molecule b, int[] part) {
        List<Integer> best = new ArrayList<Integer>();
        boolean[] seen = new boolean[part.length];
        for (int s = 0; s < part.length; s++) {
            if (part[s] < 0 || seen[s]) {
                continue;
            }
            List<Integer> comp = new ArrayList<Integer>();
            comp.add(s);
            seen[s] = true;
            for (int c = 0; c < comp.size(); c++) {
                int i = comp.get(c);
                for (int j = 0; j < part.length; j++) {
                    if (!seen[j] && part[j] >= 0 && a.getAtom(i).getBondTo(a.getAtom(j)) != null
                            && b.getAtom(part[i]).getBondTo(b.getAtom(part[j])) != null) {
                        seen[j] = true;
                        comp.add(j);
                    }
                }
            }
            if (comp.size() > best.size()) {
                best = comp;
            }
        }
        return best;
    }
}
