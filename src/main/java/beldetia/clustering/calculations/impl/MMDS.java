/*
 * Picks a diverse subset from a candidate set by max-min selection. The set is either molecules
 * added one at a time, each with a descriptor built on entry, or an external source of molecules
 * with matching descriptors. The first pick is the centrum: the item with the smallest sum of
 * squared distances to all others. Each later pick is the unpicked item whose nearest picked item
 * is farthest away. The picked order is cached and extended on larger requests. Adding data clears
 * that cache, and the two ways of supplying data exclude each other.
 */
package beldetia.clustering.calculations.impl;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.CFPDFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.calculations.SimpleDiverseSubsetSelection;
import beldetia.clustering.util.RandomAccess;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MMDS implements SimpleDiverseSubsetSelection {

    Log log = LogFactory.getLog(MMDS.class);
    /**
     * Builds descriptors in addMolecule and measures every distance; an alternative data source
     * replaces it.
     */
    ComparableDescriptor desc;
    /**
     * Kept index-aligned with descriptors: entry i of each belongs to the same candidate.
     */
    Vector<Molecule> molecules;
    Vector<CDescriptor> descriptors;
    /**
     * Cached selection order with the centrum at position 0. Later picks never depend on the
     * requested size, so any prefix of this array is a valid answer.
     */
    int[] lastret;

    public enum centrumFindingMethods {
        minimumOfMaximumDissimilarity, minimumOfRMSD
    }
    /**
     * Cached centrum indices per method; -1 means not computed yet.
     */
    int centrumMmdID = -1;
    int centrumMrmsdID = -1;
    boolean adsSet = false;

    /**
     * Scores each item against every other item, either by its largest distance or by its sum of
     * squared distances, and returns the index with the lowest score. For example, with d01=1,
     * d02=3 and d12=2, the squared sums are 10, 5 and 13, so index 1 wins. The maxima are 3, 2 and
     * 3, which also gives index 1. When scores is non-null, every item's full score is written
     * into it.
     */
    int findCentrumID(centrumFindingMethods method, double[] scores) {
        if (log.isTraceEnabled()) {
            log.trace("findCentrumID(), method=" + method.toString());
        }

        if (size() == 0) {
            return -1;
        }


        // A supplied scores array must have one slot per candidate.
        if (scores != null && scores.length != size()) {
            throw new IndexOutOfBoundsException("Scores array size mismatch");
        }


        int bestindex = -1;
        double bestscore = 0;
        for (int i = 0; i < rad.size(); i++) {
            if (log.isTraceEnabled()) {
                log.trace("Calculat score for input " + i);
            }
            double scorei = 0;
            CDescriptor di = rad.get(i);
            for (int j = 0; j < rad.size(); j++) {
                if (i != j) {
                    CDescriptor dj = rad.get(j);
                    double dij = desc.calcDistance(di, dj);
                    switch (method) {
                        case minimumOfMaximumDissimilarity:
                            if (dij > scorei) {
                                scorei = dij;
                            }
                            break;
                        case minimumOfRMSD:
                            scorei += dij * dij;
                            break;
                    }
                    // shortcut: we have a score, but the score is already worse
                    // than a score of one of the molecules and we're not interested in
                    // all the scores (only need the minimum of the scorei)
                    if (scores == null && bestindex >= 0 && bestscore <= scorei) {
                        break;
                    }
                }
            }
            if (bestindex < 0) {
                bestindex = i;
                bestscore = scorei;
            } else {
                if (bestscore > scorei) {
                    bestindex = i;
                    bestscore = scorei;
                }
            }
            if (scores != null) {
                scores[i] = scorei;
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("bestIndex: " + bestindex + " bestScore: " + bestscore);
        }

        return bestindex;
    }

    /**
     * Memoizes each method's result until invalidate() resets it; an empty set yields -1.
     */
    public int findCentrumID(centrumFindingMethods method) {
        if (size() == 0) {
            return -1;
        }
        switch (method) {
            case minimumOfMaximumDissimilarity:
                if (centrumMmdID == -1) {
                    centrumMmdID = findCentrumID(centrumFindingMethods.minimumOfMaximumDissimilarity, null);
                }
                return centrumMmdID;
            case minimumOfRMSD:
                if (centrumMrmsdID == -1) {
                    centrumMrmsdID = findCentrumID(centrumFindingMethods.minimumOfRMSD, null);
                }
                return centrumMrmsdID;
        }
        return -1;
    }

    public Molecule findCentrum(centrumFindingMethods method) {
        if (size() == 0) {
            return null;
        }
        int id = findCentrumID(method);
        return ram.get(id);
    }

    /**
     * Every read goes through these two views, so built-in and external data are handled the same
     * way.
     */
    RandomAccess<Molecule> ram;
    RandomAccess<CDescriptor> rad;

    public MMDS() {
        desc = new CFPDFactory().getDescriptor(null);
        molecules = new Vector<Molecule>();
        descriptors = new Vector<CDescriptor>();
        lastret = null;
        // Default views over the vectors: only size and get are usable, while indexOf and getCC
        // throw.
        ram = new RandomAccess<Molecule>() {

            public int size() {
                return molecules.size();
            }

            public Molecule get(int i) {
                return molecules.get(i);
            }

            public int indexOf(Molecule e) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public int getCC() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public boolean isGetSupported() {
                return true;
            }
        };
        rad = new RandomAccess<CDescriptor>() {

            public int size() {
                return descriptors.size();
            }

            public CDescriptor get(int i) {
                return descriptors.get(i);
            }

            public int indexOf(CDescriptor e) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public int getCC() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public boolean isGetSupported() {
                return true;
            }
        };
    }

    /**
     * Any change to the data makes the cached order and both centrums stale.
     */
    void invalidate() {
        lastret = null;
        centrumMmdID = -1;
        centrumMrmsdID = -1;
    }

    /**
     * Add a molecule to the candidate dataset
     * @param m
     */
    public void addMolecule(Molecule m) {
        if (log.isTraceEnabled()) {
            log.trace("Add molecule called");
        }
        // Once an external source is in use, molecules added here would not be seen through ram
        // and rad.
        if (adsSet) {
            throw new IllegalStateException("Alternative data source already specified");
        }
        // The descriptor is built before either vector grows, so both stay the same length.
        CDescriptor d = desc.constructDescriptor(m);
        molecules.add(m);
        descriptors.add(d);
        invalidate();
    }

    /**
     * Method to specify alternative data sources (molecules
     * and their Descriptors) and the corresponding ComparableDescriptor
     * implementation.
     * <br/><br/>
     * Usage is the following:
     *<pre>
     * SimpleDiverseSubsetSelection sel = getImplementation();
     * sel.setAlternativeDataSource(desc, molsRA, descsRA);
     * Molecule[] diverse = sel.getDiverseSubset(n);
     *</pre>
     * <br/><br/>
     * Generating Descriptors from the dataSource could take some non-negligible
     * amount of time (for large datasets, complex Descriptors).
     * Identification of a centrum (for subset selectors using this functionality)
     * may involve Descriptor generation of all checked Molecule. If you always
     * work with the same data, generated Descriptors and
     * corresponding Molecules could be cached and reused avoiding calculation
     * repetition.
     * <br/><br/>
     * addMolecule() does not work after specifying alternative data source.
     *
     * @param desc ComparableDescriptor implementation
     * @param mols RandomAccess to the Molecules
     * @param descs Corresponding Descriptor objects
     */
    public void setAlternativeDataSource(ComparableDescriptor desc,
            RandomAccess<Molecule> mols,
            RandomAccess<CDescriptor> descs) {
        // Only added molecules block this call; calling it again simply replaces the earlier
        // source.
        if (!molecules.isEmpty()) {
            throw new IllegalStateException("Structures already added");
        }
        adsSet = true;
        invalidate();
        this.desc = desc;
        rad = descs;
        ram = mols;
    }

    /**
     * Counts descriptors through rad, so it reflects whichever source is active.
     */
    public int size() {
        return rad.size();
    }

    public Molecule get(int i) {
        return ram.get(i);
    }

    public boolean isGetSupported() {
        return true;
    }

    /**
     * Makes lastret hold at least n picks. A negative n means the whole set, and larger values are
     * clamped to the set size.
     */
    void fillDiverseSubsetIndices(int n) {
        if (log.isTraceEnabled()) {
            log.trace("fillDiverseSubsetIndices() n: " + n);
        }
        if (n < 0) {
            n = rad.size();
        }
        if (n > rad.size()) {
            n = rad.size();
        }

        // For example, after 5 picks, a request for 3 reuses the cached first 3.
        if (lastret != null && n <= lastret.length) {
            // no need to do anything, return the first (corresponding) part of lastret
            return;
        }

        // An empty request still leaves a non-null array, because the callers read lastret.length.
        if (n == 0) {
            if (lastret == null) {
                lastret = new int[0];
            }
            // n==0: return value array will be with 0 length, noop
            return;
        }


        int donect = 0;
        // Starting fresh: the centrum by squared-distance sum is the first pick.
        if (lastret == null || lastret.length == 0) {
            lastret = new int[n];
            lastret[0] = findCentrumID(centrumFindingMethods.minimumOfRMSD, null);
            donect = 1;

            if (log.isTraceEnabled()) {
                log.trace("Centrum id: " + lastret[0]);
            }
        } else {
            // copy lastret to an array of size n, fill from donect
            int[] tmp = lastret;
            // Continuing: earlier picks are kept and selection resumes after them.
            lastret = new int[n];
            System.arraycopy(tmp, 0, lastret, 0, tmp.length);
            donect = tmp.length;
        }
        // Marks picked indices so the scan below skips them.
        BitSet selected = new BitSet(rad.size());
        // set all already got elements to be selected
        for (int i = 0; i < donect; i++) {
            selected.set(lastret[i]);
        }
        // Each round costs one distance per unpicked item per picked item.
        while (donect < lastret.length) {
            int bestCandidateIndex = -1;
            double bestCandidateDist = -1.0;

            // iterate over the elements not selected yet
            for (int i = 0; i < rad.size(); i++) {
                if (!selected.get(i)) {
                    CDescriptor di = rad.get(i);
                    // -1 means no distance seen yet. At least one item is already picked, so it is
                    // always replaced.
                    double mind = -1.0;
                    // calculate minimal distance of the candidate
                    // from the elements yet in selection
                    for (int j = 0; j < donect; j++) {
                        CDescriptor dj = rad.get(lastret[j]);
                        double dij = desc.calcDistance(di, dj);
                        // the minimal distance of the candidate is the smallest
                        // of the distances from the elements in the selection
                        if (mind < 0.0 || mind > dij) {
                            mind = dij;
                        }
                    }
                    // the best candidate is the one with the maximal
                    // minimum distance from the elements in the selection
                    if (bestCandidateIndex < 0 || bestCandidateDist < mind) {
                        bestCandidateIndex = i;
                        bestCandidateDist = mind;
                    }
                }
            }
            if (log.isTraceEnabled()) {
                log.trace("Element " + donect + " index: " + bestCandidateIndex + " dist: " + bestCandidateDist);
            }
            // add the best candidate
            lastret[donect] = bestCandidateIndex;
            selected.set(lastret[donect]);
            donect++;
        }
    }

    public int[] getDiverseSubsetIndices(int n) {
        if (n < 0) {
            n = size();
        }
        fillDiverseSubsetIndices(n);
        // lastret may be longer than n from an earlier call, so only the first n are copied out;
        // the cache itself is never handed to the caller.
        int[] ret = new int[Math.min(n, lastret.length)];
        if (ret.length > 0) {
            System.arraycopy(lastret, 0, ret, 0, ret.length);
        }
        return ret;
    }

    public Molecule[] getDiverseSubset(int n) {
        if (n < 0) {
            n = size();
        }
        fillDiverseSubsetIndices(n);
        // Same sizing as the index variant, with each index mapped to its molecule through ram.
        Molecule[] ret = new Molecule[Math.min(n, lastret.length)];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ram.get(lastret[i]);
        }
        return ret;
    }

    public String getShortName() {
        return "MMDS";
    }

    public String getName() {
        return "Maximum of Minimal Dissimilarity Selection";
    }

    /**
     * Example to demonstrate the usage of the class
     */
    public static void MMDSExample() {
        try {
            SimpleDiverseSubsetSelection sel = new MMDS();
            sel.addMolecule(MolImporter.importMol("C1CCCCC1"));
            sel.addMolecule(MolImporter.importMol("CCCC1CCCCC1CCC"));
            sel.addMolecule(MolImporter.importMol("C1CCC(CCCCCCC)CC1CCC"));

            sel.addMolecule(MolImporter.importMol("N#CCCC"));
            sel.addMolecule(MolImporter.importMol("N#CCCC(CCCCCCC)"));

            Molecule[] diverses = sel.getDiverseSubset(2);
            for (int i = 0; i < diverses.length; i++) {
                System.out.println("Molecule " + i + ": " + diverses[i].toFormat("smiles"));
            }
        } catch (MolFormatException e) {
            System.err.println("Exception: " + e.getMessage());
        }
    }

    public static void main(String[] args) {
        System.err.println("Maximum of Minimal Dissimilarity Selection");
        System.err.println();
        System.err.println("The purpose of command line interface is to ease experimenting with this");
        System.err.println("implementation. Thus the command line functionality is very limited.");
        System.err.println();
        System.err.println("Use argument \"-e\" to launch example an return. If not specified then");
        System.err.println("input structures are read from standard input");
        System.err.println("Results are written to the standard output in SMILES format (ID attached)");
        System.err.println("Desired output size can be specified as the first command line argument");
        System.err.println("");
        // Accepts at most one argument: either -e or the desired output size.
        if (args.length > 1) {
            System.err.println("ERROR: only one argument accepted (desired output size or \"-e\" to call MMDSExample() ). Given " + args.length);
            return;
        }
        // -1 asks for the whole input set in selection order.
        int n = -1;
        if (args.length == 1) {
            if (args[0].equals("-e")) {
                MMDSExample();
                return;
            }
            try {
                n = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("ERROR: invalid desired output size argument: " + args[0]);
                return;
            }
        }

        try {
            long t0 = System.currentTimeMillis();
            MolImporter mi = new MolImporter(System.in);
            SimpleDiverseSubsetSelection sel = new MMDS();
            Molecule m = null;
            // Reads until the importer returns null.
            while ((m = mi.read()) != null) {
                sel.addMolecule(m);
            }
            long t1 = System.currentTimeMillis();
            System.err.println(sel.size() + " structure(s) read");
            sel.getDiverseSubsetIndices(1); // computes the centrum here, so it is timed separately from the selection
            long t2 = System.currentTimeMillis();
            int[] ids = sel.getDiverseSubsetIndices(n);
            long t3 = System.currentTimeMillis();
            for (int i = 0; i < ids.length; i++) {
                // Always true for this class, so each line is a SMILES string, a tab, then the
                // index.
                if (sel.isGetSupported()) {
                    System.out.print(sel.get(ids[i]).toFormat("smiles"));
                    System.out.print("\t");
                }
                System.out.println(ids[i]);
            }
            long t4 = System.currentTimeMillis();
            // Reports the read, centrum, selection and output phases in milliseconds.
            System.err.println("TIMES t_read: " + (t1 - t0) + " t_centrum: " + (t2 - t1) + " t_select: " + (t3 - t2) + " t_write: " + (t4 - t3));
        } catch (Exception e) {
            System.err.println("ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
