/*
 * Reads molecules from one or more input locations and sets up, once, the hierarchical clustering
 * object (HC) together with the output actions that write its results. Configuration calls
 * (descriptor, batch size, leaf storage, raw/SMILES/descriptor storage) must all come before
 * constructHC, which reads them once and attaches the matching store decorators. Inputs are opened
 * lazily: iterateMultipleInputs yields one molecule iterator per location, and SuperIterator
 * flattens these into a single stream. After clustering, the getRetrieve* methods give access to
 * per-leaf data, either from what was stored or by rebuilding it from the stored SMILES.
 */
package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityProperties;
import beldetia.clustering.backend.HC;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.CFPDFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.util.RandomAccess;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import com.beldetia.calculations.util.CmdlineUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChemFormatFactory implements FormatFactory<Molecule, String> {
    /**
     * Instance logger; the nested iterator and retriever classes log through it too.
     */
    Log log = LogFactory.getLog(ChemFormatFactory.class);
    /**
     * Null until either setDescriptor or the first getDescriptor call fills it; after that it is
     * never replaced.
     */
    ComparableDescriptor desc = null;
    /**
     * Copied into the HC only inside constructHC, so setBatchSize after construction does not
     * change an existing HC.
     */
    int batchSize = 1000;
    HC hc = null;
    
    public ChemFormatFactory() {
    }

    @Override
    public ChemFormat construct(String name) {
        if (log.isDebugEnabled()) {
            log.debug("Construct " + name);
        }
        // An empty or null name, any case of "smiles", or any name starting with "smi" selects
        // SMILES, e.g. "SMI", "smiles" or "smi:x"; only an exact case-insensitive "sdf" selects
        // SDF, and anything else gives null.
        if (name == null || name.length() == 0 || name.equalsIgnoreCase("smiles") || name.toLowerCase().startsWith("smi")) {
            return new ChemFormat(this, ChemFormat.format.smiles);
        } else if (name.equalsIgnoreCase("sdf")) {
            return new ChemFormat(this, ChemFormat.format.sdf);
        } else {
            return null;
        }
    }

    @Override
    public CreatePS<PrintStreamWrapper> getPS(String spec) {
        if (log.isDebugEnabled()) {
            log.debug("getPS " + spec);
        }
        // Exactly "-" or "-2" goes to the console; any other spec, including an empty one, is
        // treated as a file path.
        if (spec.equals("-") || spec.equals("-2")) {
            return new ConsolePS(spec);
        } else {
            return new FilePS(spec);
        }
    }

    @Override
    public OutputAction createOutputAction(Class oa, String param) throws OAException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Create output action " + oa.getName() + " params: " + param);
            }
            // Options are colon-separated, e.g. "out.txt:x" becomes ["out.txt", "x"]; a param with
            // no colon gives a one-element array.
            String[] opts = param.split(":");
            if (log.isTraceEnabled()) {
                log.trace("Split options: " + U.sel(opts));
            }
            // The action class must declare a public constructor taking exactly (FormatFactory,
            // String[]); otherwise NoSuchMethodException becomes an OAException.
            Constructor c = oa.getConstructor(new Class[]{FormatFactory.class, String[].class});
            OutputAction ac = (OutputAction) c.newInstance(this, opts);
            // An action that needs leaves turns on leaf storage, which constructHC reads, so
            // output actions must be created before the HC is built.
            if (ac.isLeavesRequested()) {
                if (log.isTraceEnabled()) {
                    log.trace("Leaves required by the output action.");
                }
                leavesRequired = true;
            }
            return ac;
        } catch (InstantiationException ex) {
            throw new OAException("Internal error", ex);
        } catch (IllegalAccessException ex) {
            throw new OAException("Internal error", ex);
        } catch (IllegalArgumentException ex) {
            throw new OAException("Internal error", ex);
        } catch (InvocationTargetException ex) {
            throw new OAException("Internal error", ex);
        } catch (NoSuchMethodException ex) {
            throw new OAException("Internal error", ex);
        } catch (SecurityException ex) {
            throw new OAException("Internal error", ex);
        }
    }
    /**
     * Built lazily by the synchronized getActions, so concurrent first calls share one array.
     */
    private Class[] actions = null;

    @Override
    public synchronized Class[] getActions() {
        if (actions == null) {
            actions = new Class[]{
                        OAWrClus.class,
                        OAWrMols.class,
                        OAWrStat.class,
                        OAEmpty.class
                    };
        }
        return actions;
    }

    @Override
    public Class getAction(String shortName) throws OAException { //NOSONAR
        // Each candidate is instantiated through its no-argument constructor just to read its
        // short name; the first case-insensitive match wins, e.g. "OAWRSTAT"-style input matches
        // regardless of case.
        Class[] classes = getActions();
        for (int i = 0; i < classes.length; i++) {
            try {
                OutputAction ac = (OutputAction) classes[i].newInstance();
                if (ac.getShortName().equalsIgnoreCase(shortName)) {
                    return classes[i];
                }
            } catch (InstantiationException e) {
                throw new OAException("Internal error", e);
            } catch (IllegalAccessException e) {
                throw new OAException("Internal error", e);
            }
        }
        throw new OAException("Action not found: " + shortName);
    }

    @Override
    public OutputAction createOutputAction(Class oa) throws OAException {
        try {
            // Uses the no-argument constructor, so no options reach the action and leavesRequired
            // is not updated here.
            return (OutputAction) oa.newInstance();
        } catch (InstantiationException ex) {
            throw new OAException("Internal error", ex);
        } catch (IllegalAccessException ex) {
            throw new OAException("Internal error", ex);
        }
    }

    @Override
    public ComparableDescriptor getDescriptor() {
        // Falls back to the default descriptor from CFPDFactory; once this runs, setDescriptor
        // will throw.
        if (desc == null) {
            desc = new CFPDFactory().getDescriptor(null);
        }

        return desc;
    }

    /**
     * Must be called before getDescriptor or constructHC, both of which fix the descriptor; a
     * second call or a null argument throws.
     */
    public void setDescriptor(ComparableDescriptor desc) {
        if (this.desc != null) {
            throw new IllegalStateException("Descriptor already specified");
        }
        if (desc == null) {
            throw new NullPointerException("No descriptor given");
        }
        this.desc = desc;
    }

    public boolean isDescriptorSet() {
        return desc != null;
    }

    /**
     * Builds the HC from the current leaf, descriptor and batch-size settings; a second call
     * throws, and all later configuration setters throw too.
     */
    @Override
    public HC constructHC(int leaves) {
        if (hc != null) {
            throw new IllegalStateException("HC already constructed");
        }
        hc = new HC(isLeavesStored(), leaves, getDescriptor());
        hc.setBatchSize(batchSize);
        // The store decorators are attached only when leaves are kept; any of the three that was
        // never enabled is still null at this point.
        if (isLeavesStored()) {
            hc.addRDDecorator(storeDescriptor);
            hc.addRMDecorator(storeRaw);
            hc.addRMDecorator(storeIntermediate);
        }
        return hc;
    }
    /**
     * Kept in insertion order, which is the order iterateMultipleInputs opens them.
     */
    private final Vector<String> inputLocations = new Vector<>();
    /**
     * Null until the first addRawDecorator call; read each time an input location is opened.
     */
    Vector<HC.Callback<Molecule>> rawDecorators = null;

    /**
     * Duplicates are detected by exact string equality, so "a.smi" and "./a.smi" both count; a
     * duplicate is logged and false is returned without adding it.
     */
    public boolean addInputLocation(String location) {
        boolean dupeFound = false;
        for (int i = 0; i < inputLocations.size(); i++) {
            if (inputLocations.get(i).equals(location)) {
                dupeFound = true;
                break;
            }
        }
        if (dupeFound) {
            log.error("Duplicate input found: " + location + " Only first occurence processed.");
            return false;
        }
        inputLocations.add(location);
        return true;
    }

    public int getInputCount() {
        return inputLocations.size();
    }

    @Override
    public IteratorWithException<Molecule, IOException> iterateInputs() {
        // Flattens all locations into one molecule stream; each file is opened only when the
        // previous one is exhausted.
        return new SuperIterator<>(this.iterateMultipleInputs());
    }

    @Override
    public void setBatchSize(int size) {
        this.batchSize = size;
    }

    @Override
    public int getBatchSize() {
        return this.batchSize;
    }

    /**
     * Concatenates a sequence of iterators, skipping empty ones; exceptions from either level
     * propagate unchanged.
     */
    public static class SuperIterator<T, E extends Exception> extends IteratorAdapter<T, E> {

        IteratorWithException<IteratorWithException<T, E>, E> base;
        IteratorWithException<T, E> current;

        public SuperIterator(IteratorWithException<IteratorWithException<T, E>, E> base) {
            this.base = base;
            this.current = null;
        }

        @Override
        T fetchNext() throws E {
            // Loops so that an inner iterator with no elements is passed over, e.g. inputs
            // yielding 0, 0 then 3 molecules give the 3 molecules.
            while (current == null || !current.hasNext()) {
                if (!base.hasNext()) {
                    // Dropping the base marks the end; the adapter then records endReached and
                    // never calls fetchNext again.
                    base = null;
                    return null;
                }
                current = base.next();
            }
            return current.next();
        }
    }

    /**
     * Turns a fetch-one-at-a-time source into hasNext/next; null from fetchNext is the end marker,
     * so elements themselves can never be null.
     */
    public static abstract class IteratorAdapter<T, E extends Exception> implements IteratorWithException<T, E> {

        boolean endReached = false;
        T next = null;

        abstract T fetchNext() throws E;

        @Override
        public boolean hasNext() throws E {
            if (endReached) {
                return false;
            }
            // The fetched element is cached in next until next() hands it out, so repeated hasNext
            // calls do not consume input.
            if (next == null) {
                next = this.fetchNext();
                if (next == null) {
                    this.endReached = true;
                    return false;
                }
            }
            return true;
        }

        @Override
        public T next() throws E {
            if (hasNext()) {
                T n = this.next;
                next = null;
                return n;
            } else {
                // Past the end, next returns null instead of throwing NoSuchElementException.
                return null;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove not supported.");
        }
    }

    public static IteratorWithException<Molecule, IOException> iterateInput(String input) throws IOException {
        return iterateInput(input, null);
    }

    /**
     * The stream is opened immediately, so a missing URL fails here with IOException, while
     * parsing happens lazily on each fetch.
     */
    public static IteratorWithException<Molecule, IOException> iterateInput(String input, final Iterable<HC.Callback<Molecule>> rawDecorators) throws IOException {
        InputStream is = getInputStream(input);
        final MolImporter mi = new MolImporter(is, "c");
        return new IteratorAdapter<Molecule, IOException>() {
            @Override
            Molecule fetchNext() throws IOException {
                try {
                    Molecule m = mi.read();
                    // End of input closes the stream; a MolFormatException closes it too before
                    // rethrowing, so a failing file is not left open.
                    if (m == null) {
                        is.close();
                    } else if (rawDecorators != null) {
                        // Each raw decorator may change the molecule in place before the caller
                        // sees it; node arguments are passed as null because no tree node exists
                        // yet.
                        for (HC.Callback<Molecule> d : rawDecorators) {
                            d.processNewLeaf(null, null, m);
                        }
                    }
                    return m;
                } catch (MolFormatException e) {
                    is.close();
                    throw e;
                }
            }

            // Returns the location string, giving log messages a readable name for the iterator.
            public String toString() {
                return input;
            }
        };
    }

    @Override
    public IteratorWithException<IteratorWithException<Molecule, IOException>, IOException> iterateMultipleInputs() {
        // The location iterator is created now, but each location is opened only when fetchNext
        // reaches it.
        final Iterator<String> locationIterator = inputLocations.iterator();
        return new IteratorAdapter<IteratorWithException<Molecule, IOException>, IOException>() {
            @Override
            IteratorWithException<Molecule, IOException> fetchNext() throws IOException {
                if (locationIterator.hasNext()) {
                    // Uses the rawDecorators field as it is when this location opens, so
                    // decorators added during iteration affect later files only.
                    return iterateInput(locationIterator.next(), rawDecorators);
                } else {
                    return null;
                }
            }
        };
    }

    private static boolean isURL(String path) {
        // Only these four scheme prefixes count as URLs; other schemes fall through to the file
        // check.
        return path.startsWith("http:/") || path.startsWith("https:/") || path.startsWith("ftp:/") || path.startsWith("file:/");
    }
    
    private static InputStream getInputStream(String s) throws IOException {
        InputStream is;
        // Source order: "-" first, then URL, then existing file; any other string is taken as
        // inline molecule data encoded as UTF-8, e.g. a SMILES string given directly.
        if (s.equals("-")) {
            is = CmdlineUtils.inputStreamFromLocation("-");
        } else if (isURL(s)) {
            is = CmdlineUtils.openUrlStream(s);
        } else if (CmdlineUtils.isFileExists(s)) {
            is = CmdlineUtils.inputStreamFromLocation(s);
        } else {
            is = new ByteArrayInputStream(s.getBytes("UTF-8"));
        }
        // Decompression is chosen by suffix alone, after the source is opened, e.g. "data.sdf.gz"
        // is gunzipped.
        if (s.endsWith(".gz")) {
            return new GZIPInputStream(is);
        } else if (s.endsWith(".zip")) {
            ZipInputStream zis = new ZipInputStream(is);
            // Positions the stream at the first archive entry; only that entry is read.
            zis.getNextEntry();
            return zis;
        } else {
            return is;
        }
    }

    @Override
    public void addRawDecorator(HC.Callback<Molecule> decorator) {
        // The vector is created even if this decorator is then rejected.
        if (rawDecorators == null) {
            rawDecorators = new Vector<>();
        }
        // Only decorators at hierarchy position 0 are kept; others are ignored silently.
        if (decorator.getHierarchyPosition() != 0) {
            return;
        }
        rawDecorators.add(decorator);
    }
    
    /**
     * Raw-input decorator that keeps only the largest fragment of a multi-fragment molecule,
     * changing the molecule in place.
     */
    public static class LFin extends HC.Callback<Molecule> {
        Log log = LogFactory.getLog(LFin.class);
        public LFin() {
            super(0);
        }
        
        @Override
        public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
            // Single-fragment molecules pass through untouched.
            if (rawmol.getFragCount() > 1) {
                if (log.isDebugEnabled()) {
                    try {
                        log.debug("Multi fragment input molecule: " + rawmol.toFormat("smiles"));
                    } catch (Exception e) {
                        if (log.isErrorEnabled()) {
                            log.error("Error printint info.", e);
                        }
                    }
                }
                SelectionMolecule[] sm = rawmol.findFrags();
                int mi = 0;
                // Strict comparison keeps the first of equally large fragments, e.g. sizes 3, 7, 7
                // keep index 1.
                for (int i = 1; i < sm.length; i++) {
                    if (sm[i].getAtomCount() > sm[mi].getAtomCount()) {
                        mi = i;
                    }
                }
                
                for (int i = 0; i < sm.length; i++) {
                    if (i == mi) continue;
                    // Atoms of each smaller fragment are removed from the molecule, walking that
                    // fragment from its last atom index down to 0.
                    for (int j = sm[i].getAtomCount() - 1; j >= 0; j--) {
                        rawmol.removeAtom(sm[i].getAtom(j));
                    }
                }
                
                // Printing failures are only logged, so a SMILES export error never stops input
                // processing.
                if (log.isDebugEnabled()) {
                    try {
                        log.debug("After smaller fragmenst removed: " + rawmol.toFormat("smiles"));
                    } catch (Exception e) {
                        if (log.isErrorEnabled()) {
                            log.error("Error printint info.", e);
                        }
                    }
                }
            }
        }        
    }

    /**
     * Turned on by setLeavesRequired or by an output action that requests leaves; read by
     * isLeavesStored and constructHC.
     */
    boolean leavesRequired = false;

    @Override
    public void setLeavesRequired() {
        if (hc != null) {
            throw new IllegalStateException("HC already constructed");
        }
        leavesRequired = true;
    }
    HC.StoreAdditionalRawmol storeRaw = null;
    HC.RetrievePropertyObject<Molecule> retrieveRaw = null;

    @Override
    public boolean isRawStored() {
        return storeRaw != null;
    }

    @Override
    public void setStoreRawInput() {
        if (hc != null) {
            throw new IllegalStateException("HC already constructed");
        }
        if (this.isRawStored()) {
            return;
        }
        // Repeat calls keep the first store object, so enabling twice is harmless.
        storeRaw = new HC.StoreAdditionalRawmol("BELDETIA.CLUSTERING.RAWINPUTMOL");
    }

    /**
     * Prefers molecules stored at input time; otherwise rebuilds each molecule by parsing the
     * stored SMILES; null when neither storage is enabled.
     */
    @Override
    public HC.RetrievePropertyObject<Molecule> getRetrieveLeaveRaw() {
        // Caches the first non-null retriever; when neither storage is on, the null result is
        // recomputed on each call.
        if (retrieveRaw == null) {
            if (storeRaw != null) {
                retrieveRaw = storeRaw;
            } else {
                final HC.RetrievePropertyObject<String> rs = getRetrieveLeaveIntermediate();
                if (rs != null) {
                    retrieveRaw = new HC.RetrievePropertyObject<Molecule>() {

                        @Override
                        public Molecule getPropertyObject(Entity node) {
                            try {
                                // A parse failure is logged as a warning and yields null for that
                                // leaf instead of an exception.
                                return MolImporter.importMol(rs.getPropertyObject(node));
                            } catch (MolFormatException e) {
                                if (log.isWarnEnabled()) {
                                    log.warn("Unable to parse stored source", e);
                                }
                                return null;
                            }
                        }

                        @Override
                        public Molecule getPropertyObject(EntityProperties node) {
                            try {
                                return MolImporter.importMol(rs.getPropertyObject(node));
                            } catch (MolFormatException e) {
                                if (log.isWarnEnabled()) {
                                    log.warn("Unable to parse stored source", e);
                                }
                                return null;
                            }
                        }
                    };
                }
            }
        }
        return retrieveRaw;
    }
    HC.StoreAdditionalMolS storeIntermediate = null;
    HC.RetrievePropertyObject<String> retrieveSmiles = null;

    @Override
    public boolean isIntermediateStored() {
        return storeIntermediate != null;
    }

    @Override
    public void setStoreIntermediate() {
        if (hc != null) {
            throw new IllegalStateException("HC already constructed");
        }
        if (this.isIntermediateStored()) {
            return;
        }
        // Makes the HC keep each leaf's intermediate molecule as a SMILES string property.
        storeIntermediate = new HC.StoreAdditionalMolS("BELDETIA.CLUSTERING.LEAVESMILES", "smiles");
    }

    @Override
    public HC.RetrievePropertyObject<String> getRetrieveLeaveIntermediate() {
        // Returns null unless intermediate storage was enabled, which also lets callers test for
        // it.
        if (!this.isIntermediateStored()) {
            return null;
        }
        if (retrieveSmiles == null) {
            retrieveSmiles = new HC.RetrievePropertyObject<String>() {
                @Override
                public String getPropertyObject(Entity node) {
                    return storeIntermediate.getPropertyString(node);
                }

                @Override
                public String getPropertyObject(EntityProperties node) {
                    return storeIntermediate.getPropertyString(node);
                }
            };
        }
        return retrieveSmiles;
    }
    HC.StoreAdditionalDescriptor storeDescriptor = null;
    HC.RetrieveDescriptor retrieveDescriptor = null;

    @Override
    public boolean isLeavesStored() {
        return leavesRequired;
    }

    @Override
    public boolean isDescriptorsStored() {
        return storeDescriptor != null;
    }

    @Override
    public void setStoreDescriptors() {
        if (hc != null) {
            throw new IllegalStateException("HC already constructed");
        }
        if (this.isDescriptorsStored()) {
            return;
        }
        storeDescriptor = new HC.StoreAdditionalDescriptor("BELDETIA.CLUSTERING.LEAVEDESCRIPTOR");
    }

    /**
     * Stored descriptors are used directly; otherwise they are recomputed from stored SMILES with
     * the current descriptor; null if leaves are not kept or neither source exists.
     */
    @SuppressWarnings(value = "unchecked")
    @Override
    public HC.RetrieveDescriptor getRetrieveLeaveDescriptor() {
        if (!isLeavesStored()) {
            return null;
        }
        if (retrieveDescriptor == null) {
            if (isDescriptorsStored()) {
                retrieveDescriptor = storeDescriptor;
            } else {
                final HC.RetrievePropertyObject<String> smi = getRetrieveLeaveIntermediate();
                final ComparableDescriptor dd = this.getDescriptor();
                if (smi != null) {
                    // Recompute descriptors from the stored intermediate SMILES
                    retrieveDescriptor = new HC.RetrieveDescriptor() {
                        @Override
                        public CDescriptor getDescriptor(Entity node) {
                            try {
                                String s = smi.getPropertyObject(node);
                                Molecule m;
                                // An empty stored string becomes an empty Molecule rather than a
                                // parse attempt, so it still gets a descriptor.
                                if (s.length() == 0) {
                                    m = new Molecule();
                                } else {
                                    m = MolImporter.importMol(s);
                                }
                                return dd.constructDescriptor(m);
                            } catch (Exception e) {
                                if (log.isErrorEnabled()) {
                                    log.error(e);
                                }
                            }
                            return null;
                        }

                        @Override
                        public CDescriptor getPropertyObject(Entity node) {
                            return getDescriptor(node);
                        }

                        // Only Entity lookups are implemented; both EntityProperties variants
                        // throw.
                        @Override
                        public CDescriptor getPropertyObject(EntityProperties node) {
                            throw new UnsupportedOperationException("Not supported yet.");
                        }

                        @Override
                        public CDescriptor getDescriptor(EntityProperties node) {
                            throw new UnsupportedOperationException("Not supported yet.");
                        }
                    };
                }
            }
        }
        return retrieveDescriptor;
    }

    /**
     * Read-only indexed view of leaf descriptors; it needs the HC to be constructed, since size
     * and get go through it.
     */
    @Override
    public RandomAccess<CDescriptor> getLeaveDescriptors() {
        if (!isLeavesStored()) {
            return null;
        }
        final HC.RetrieveDescriptor rld = getRetrieveLeaveDescriptor();
        if (rld == null) {
            return null;
        }

        return new RandomAccess<CDescriptor>() {
            @Override
            public int size() {
                return hc.getLeavesCount();
            }

            @Override
            public CDescriptor get(int i) {
                // Leaf i of the tree is looked up on each call; nothing is cached, so repeated
                // gets recompute when descriptors are rebuilt from SMILES.
                return rld.getDescriptor(hc.getTree().getLeaf(i));
            }

            @Override
            public int indexOf(CDescriptor e) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public int getCC() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            // Only size and get work here; indexOf and getCC throw.
            @Override
            public boolean isGetSupported() {
                return true;
            }
        };
    }
}
