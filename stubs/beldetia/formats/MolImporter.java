/*
 * Stand-in for the maker's beldetia.formats.MolImporter (not available). Reads SD
 * files (CDK's SD reader, name and SD properties kept) or text with one SMILES per
 * line (name after the SMILES) or one chemical name per line (OPSIN). Aromaticity is
 * perceived on import, so one structure written two ways gives one molecule.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;

public class MolImporter {
    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(),
            Cycles.or(Cycles.all(), Cycles.all(6)));

    private final BufferedReader in;
    private IteratingSDFReader sdf = null;

    public MolImporter(InputStream is) {
        this(is, null);
    }

    public MolImporter(InputStream is, String options) {
        in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /** Returns the next structure, or null at the end of the input. */
    public Molecule read() throws MolFormatException {
        try {
            if (sdf == null) {
                in.mark(1 << 16);
                String first = in.readLine();
                while (first != null && first.trim().length() == 0) {
                    in.mark(1 << 16);
                    first = in.readLine();
                }
                if (first == null) {
                    return null;
                }
                in.reset();
                if (!isSDF()) {
                    return importMol(in.readLine().trim());
                }
                sdf = new IteratingSDFReader(in, SilentChemObjectBuilder.getInstance());
            }
            return sdf.hasNext() ? convert(sdf.next()) : null;
        } catch (IOException e) {
            throw new MolFormatException("Error reading input: " + e.getMessage(), e);
        }
    }

    /** An SD record has its counts line (V2000/V3000) on its fourth line. */
    private boolean isSDF() throws IOException {
        in.mark(1 << 16);
        String l = null;
        for (int i = 0; i < 4; i++) {
            l = in.readLine();
        }
        in.reset();
        return l != null && (l.contains("V2000") || l.contains("V3000"));
    }

    private static Molecule convert(IAtomContainer c) throws MolFormatException {
        try {
            AROMATICITY.apply(c);
        } catch (CDKException e) {
            throw new MolFormatException("Aromaticity perception failed: " + e.getMessage(), e);
        }
        Molecule m = Molecule.fromCDK(c);
        String title = c.getTitle();
        if (title != null && title.trim().length() > 0) {
            m.setName(title.trim());
        }
        for (Map.Entry<Object, Object> e : c.getProperties().entrySet()) {
            String k = String.valueOf(e.getKey());
            if (!k.startsWith("cdk:") && !k.equals(CDKConstants.TITLE) && e.getValue() != null) {
                m.setProperty(k, String.valueOf(e.getValue()));
            }
        }
        return m;
    }

    /** Imports one structure: an SD record, a SMILES (name after it) or a chemical name. */
    public static Molecule importMol(String s) throws MolFormatException {
        if (s.contains("M  END")) {
            Molecule m = new MolImporter(new java.io.ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).read();
            if (m == null) {
                throw new MolFormatException("No structure in SD record");
            }
            return m;
        }
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        try {
            return convert(sp.parseSmiles(s));
        } catch (CDKException e) {
            String smi = NameToStructure.getInstance().parseToSmiles(s);
            if (smi == null) {
                throw new MolFormatException("Neither SMILES nor chemical name: " + s, e);
            }
            try {
                Molecule m = convert(sp.parseSmiles(smi));
                m.setName(s);
                return m;
            } catch (CDKException e2) {
                throw new MolFormatException("Cannot parse " + smi + " (from " + s + ")", e2);
            }
        }
    }
}
