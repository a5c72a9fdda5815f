/*
 * Stand-in for the maker's beldetia.struc.Molecule (not available). It keeps its own
 * graph (MolAtom, MolBond) for the edits JKlustor makes and hands on to CDK for
 * everything else: SMILES ("smiles", unique "smiles:u"), SD files ("sdf") and
 * PNG pictures ("png:h<h>,w<w>", drawn headless with CDK's DepictionGenerator).
 */
package beldetia.struc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

public class Molecule {
    final List<MolAtom> atoms = new ArrayList<MolAtom>();
    final List<MolBond> bonds = new ArrayList<MolBond>();
    private String name = null;
    private final Map<String, String> props = new LinkedHashMap<String, String>();

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public void add(MolBond b) {
        bonds.add(b);
        b.a1.bonds.add(b);
        b.a2.bonds.add(b);
        b.a1.bondChanged(b, true);
        b.a2.bondChanged(b, true);
    }

    public void removeBond(MolBond b) {
        if (bonds.remove(b)) {
            b.a1.bonds.remove(b);
            b.a2.bonds.remove(b);
            b.a1.bondChanged(b, false);
            b.a2.bondChanged(b, false);
        }
    }

    public void removeAtom(MolAtom a) {
        for (MolBond b : new ArrayList<MolBond>(a.bonds)) {
            removeBond(b);
        }
        atoms.remove(a);
    }

    public void removeAtom(int i) {
        removeAtom(atoms.get(i));
    }

    public int getImplicitHcount() {
        int h = 0;
        for (MolAtom a : atoms) {
            h += a.getImplicitHcount();
        }
        return h;
    }

    /** hydrogenize(false) turns explicit hydrogen atoms into implicit ones. */
    public void hydrogenize(boolean add) {
        if (add) {
            throw new UnsupportedOperationException("Adding explicit hydrogens is not supported");
        }
        for (MolAtom a : new ArrayList<MolAtom>(atoms)) {
            if (a.atno == 1 && a.massno == 0 && a.charge == 0 && a.bonds.size() == 1) {
                removeAtom(a);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> properties() {
        return props;
    }

    public void clearProperties() {
        props.clear();
    }

    public int getPropertyCount() {
        return props.size();
    }

    public String getPropertyKey(int i) {
        return new ArrayList<String>(props.keySet()).get(i);
    }

    public String getProperty(String key) {
        return props.get(key);
    }

    public void setProperty(String key, String value) {
        props.put(key, value);
    }

    public Molecule cloneMolecule() {
        Molecule m = copyOf(atoms);
        m.name = name;
        m.props.putAll(props);
        return m;
    }

    /** Copies the given atoms and the bonds among them. */
    private Molecule copyOf(List<MolAtom> sel) {
        Molecule m = new Molecule();
        Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        for (MolAtom a : sel) {
            MolAtom c = new MolAtom(a.atno, a.charge, a.massno, a.hcount);
            c.hDirty = a.hDirty;
            map.put(a, c);
            m.atoms.add(c);
        }
        for (MolBond b : bonds) {
            MolAtom c1 = map.get(b.a1);
            MolAtom c2 = map.get(b.a2);
            if (c1 != null && c2 != null) {
                MolBond c = new MolBond(c1, c2, b.type);
                m.bonds.add(c);
                c1.bonds.add(c);
                c2.bonds.add(c);
            }
        }
        return m;
    }

    private List<List<MolAtom>> fragments() {
        List<List<MolAtom>> ret = new ArrayList<List<MolAtom>>();
        Map<MolAtom, Boolean> seen = new IdentityHashMap<MolAtom, Boolean>();
        for (MolAtom a : atoms) {
            if (seen.containsKey(a)) {
                continue;
            }
            List<MolAtom> frag = new ArrayList<MolAtom>();
            seen.put(a, Boolean.TRUE);
            frag.add(a);
            for (int i = 0; i < frag.size(); i++) {
                for (MolAtom n : frag.get(i).getLigands()) {
                    if (seen.put(n, Boolean.TRUE) == null) {
                        frag.add(n);
                    }
                }
            }
            ret.add(frag);
        }
        return ret;
    }

    public int getFragCount() {
        return fragments().size();
    }

    public SelectionMolecule[] findFrags() {
        List<List<MolAtom>> f = fragments();
        SelectionMolecule[] ret = new SelectionMolecule[f.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new SelectionMolecule(f.get(i));
        }
        return ret;
    }

    public Molecule[] convertToFrags() {
        List<List<MolAtom>> f = fragments();
        Molecule[] ret = new Molecule[f.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = copyOf(f.get(i));
        }
        return ret;
    }

    /** Builds a Molecule from a CDK container; aromatic bonds stay aromatic. */
    public static Molecule fromCDK(IAtomContainer c) {
        Molecule m = new Molecule();
        Map<IAtom, MolAtom> map = new HashMap<IAtom, MolAtom>();
        for (IAtom a : c.atoms()) {
            Integer h = a.getImplicitHydrogenCount();
            Integer q = a.getFormalCharge();
            Integer mass = a.getMassNumber();
            MolAtom ma = new MolAtom(MolAtom.atnoOf(a.getSymbol()), q == null ? 0 : q, mass == null ? 0 : mass, h == null ? 0 : h);
            map.put(a, ma);
            m.atoms.add(ma);
        }
        for (IBond b : c.bonds()) {
            int t = b.isAromatic() ? MolBond.AROMATIC : (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 1 : b.getOrder().numeric());
            MolBond mb = new MolBond(map.get(b.getBegin()), map.get(b.getEnd()), t);
            m.bonds.add(mb);
            mb.a1.bonds.add(mb);
            mb.a2.bonds.add(mb);
        }
        return m;
    }

    /** Builds a CDK container; aromatic bonds get Kekulé orders where possible. */
    public IAtomContainer toCDK() {
        IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
        Map<MolAtom, IAtom> map = new IdentityHashMap<MolAtom, IAtom>();
        for (MolAtom a : atoms) {
            IAtom ca = c.getBuilder().newInstance(IAtom.class, a.getSymbol());
            ca.setAtomicNumber(a.atno);
            ca.setFormalCharge(a.charge);
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (a.massno > 0) {
                ca.setMassNumber(a.massno);
            }
            c.addAtom(ca);
            map.put(a, c.getAtom(c.getAtomCount() - 1));
        }
        boolean aromatic = false;
        for (MolBond b : bonds) {
            IBond cb = c.getBuilder().newInstance(IBond.class, map.get(b.a1), map.get(b.a2),
                    b.type == MolBond.AROMATIC ? IBond.Order.UNSET : IBond.Order.values()[b.type - 1]);
            if (b.type == MolBond.AROMATIC) {
                aromatic = true;
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
            c.addBond(cb);
        }
        if (aromatic) {
            try {
                Kekulization.kekulize(c);
            } catch (CDKException e) {
                for (IBond b : c.bonds()) {
                    if (b.getOrder() == IBond.Order.UNSET) {
                        b.setOrder(IBond.Order.SINGLE);
                    }
                }
            }
        }
        return c;
    }

    /** Formats: "smiles" (also "SMILES"), "smiles:u" (unique), "sdf". */
    public String toFormat(String fmt) {
        String f = fmt.toLowerCase();
        try {
            if (f.startsWith("smiles")) {
                int flavor = SmiFlavor.UseAromaticSymbols;
                if (f.startsWith("smiles:u")) {
                    flavor |= SmiFlavor.Unique;
                }
                return new SmilesGenerator(flavor).create(toCDK());
            } else if (f.startsWith("sdf") || f.startsWith("mol")) {
                IAtomContainer c = toCDK();
                try {
                    new StructureDiagramGenerator().generateCoordinates(c);
                } catch (CDKException e) {
                    // written without coordinates
                }
                if (name != null) {
                    c.setTitle(name);
                }
                StringWriter sw = new StringWriter();
                MDLV2000Writer w = new MDLV2000Writer(sw);
                w.write(c);
                w.close();
                for (Map.Entry<String, String> e : props.entrySet()) {
                    sw.append("> <").append(e.getKey()).append(">\n").append(e.getValue()).append("\n\n");
                }
                return sw.append("$$$$\n").toString();
            }
        } catch (CDKException | IOException e) {
            throw new IllegalArgumentException("Cannot write " + fmt + ": " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("Unknown format: " + fmt);
    }

    /** "png:h<height>,w<width>": the structure drawn as a PNG image of that size. */
    public byte[] toBinFormat(String fmt) {
        if (!fmt.toLowerCase().startsWith("png")) {
            throw new IllegalArgumentException("Unknown binary format: " + fmt);
        }
        int w = 200;
        int h = 200;
        for (String o : fmt.substring(fmt.indexOf(':') + 1).split(",")) {
            if (o.startsWith("w")) {
                w = Integer.parseInt(o.substring(1));
            } else if (o.startsWith("h")) {
                h = Integer.parseInt(o.substring(1));
            }
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage img;
        try {
            if (atoms.isEmpty()) {
                throw new CDKException("empty structure");
            }
            img = new DepictionGenerator().withSize(w, h).withFillToFit().depict(toCDK()).toImg();
        } catch (CDKException e) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.dispose();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
