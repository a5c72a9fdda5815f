/*
 * Builds an entity store from a stream of molecules. addMolecules clears each molecule's atom
 * query properties and passes the molecule to an AddMoleculeNode. The default adder creates one
 * entity per molecule and copies in the name, the molecule's properties as RAWPROP.-prefixed
 * string properties, and the molecule object itself. The store and the name and molecule property
 * indices are all created lazily on first use. PropertyProjection separately copies chosen
 * property values between entities of two different stores.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.IteratorWithException;
import beldetia.clustering.scaffolding.logging.LogTrace;
import beldetia.clustering.scaffolding.logging.NoLevelLog;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StoreIO {
    /**
     * Created lazily by getStore. getNPSI, getRMPOI and setRawProperties use it directly, so they
     * rely on getStore, addEntity or addMolecules having run first.
     */
    private StretchingEntityStore s = null;
    private Log log = LogFactory.getLog(StoreIO.class);
    private NoLevelLog logt = new LogTrace(log);
    public StoreIO() {
    }
    /**
     * Reset by addMolecules before each molecule reaches the adder, so it holds only the entity
     * added for the current molecule, or null if the adder added none.
     */
    private Entity lastAddedEntity = null;
    public Entity addEntity() {
        if (s==null)
            getStore();
        lastAddedEntity = s.add();
        return lastAddedEntity;
    }

    /**
     * Store indices of the name and raw-molecule properties, -1 until first requested; each getter
     * adds its property to the store once and then reuses the index.
     */
    private int mNamePropSPIndex = -1;
    private int mRawmolPropOPIndex = -1;
    public static final String MOLPROP = "MOLECULE";
    public static final String MOLNAME = "MOLNAME";
    public static final String RAWPROPPREFIX = "RAWPROP.";
    public int getNPSI() {
        if (mNamePropSPIndex<0) {
            mNamePropSPIndex = s.addStringProperties(new String[]{MOLNAME})[0];
        }
        return mNamePropSPIndex;
    }
    public int getRMPOI() {
        if (mRawmolPropOPIndex<0)
            mRawmolPropOPIndex = s.addObjectProperties(new String[]{MOLPROP})[0];
        return mRawmolPropOPIndex;
    }

    private PropertyMapper pm = null;

    /**
     * An empty or null name is skipped, so MOLNAME is added to the store only once some molecule
     * has a name.
     */
    public void setRawProperties(Molecule m,Entity e,boolean careMolName,boolean careRawMol) {
        if (careMolName) {
            if ((m.getName()!=null)&&(m.getName().length()>0)) {
                if (log.isTraceEnabled())
                    log.trace("..Name: "+m.getName());
                e.flatProperties().setStringProperty(getNPSI(), m.getName());
            } else {
                if (log.isTraceEnabled())
                    log.trace("..No name specified");
            }
        }
        for (int i=0;i<m.getPropertyCount();i++) {
            String pk = m.getPropertyKey(i);
            String pv = m.getProperty(pk);
            // The mapper is bound to s on first use and then reused for every later entity.
            if (pm==null) {
                pm = new PropertyMapper(s,RAWPROPPREFIX);
            }
            pm.set(e, pk,pv);
        }
        // The properties are cleared only after being copied above, so the stored molecule does
        // not carry them twice; this changes the caller's Molecule, and clearing first would lose
        // the values.
        if (careRawMol) {
            m.properties().clear();
            e.flatProperties().setObjectProperty(getRMPOI(),m);
        }
    }

    public StoreIO(IteratorWithException<Molecule, IOException> input) throws IOException {
        this(input,new DefaultAddMoleculeNode());
    }

    public StoreIO(IteratorWithException<Molecule, IOException> input, AddMoleculeNode adder) throws IOException {
        addMolecules(input,adder);
    }

    /**
     * Calls adder.importFinished exactly once after the loop, even for empty input. Returns the
     * number of molecules read, which is not necessarily the store size, since the adder decides
     * how many entities each molecule yields.
     */
    public int addMolecules(IteratorWithException<Molecule, IOException> input, AddMoleculeNode adder) throws IOException {
        if (log.isTraceEnabled())
            log.trace("Add molecules");
        EntityStore bs = getStore();
        int rdct = 0;
        Molecule m = null;
        while (input.hasNext()) {
            m = input.next();
            for (int i=0;i<m.getAtomCount();i++) {
                MolAtom a = m.getAtom(i);
                a.clearQProps();
            }
            rdct++;
            if (log.isTraceEnabled())
                log.trace("New structure read. SMILES: "+m.toFormat("smiles"));
            lastAddedEntity = null;
            adder.addNode(m,this);
        }
        adder.importFinished(this);
        if (log.isTraceEnabled())
            log.trace("All done. Read count: "+rdct+" size: "+bs.size());
        return rdct;
    }

    public static interface AddMoleculeNode {
        public void addNode(Molecule m,StoreIO io);
        public void importFinished(StoreIO io);
    }

    /**
     * With a partial callback and a positive count, the callback's importFinished fires every
     * count molecules, and the final importFinished flushes the remainder. For example, with count
     * 100 and 250 molecules it fires after 100, after 200 and at the end for the last 50. With
     * count 0 or less, it fires only at the end, if any molecule was added.
     */
    public static class DefaultAddMoleculeNode implements AddMoleculeNode {
        Log log = LogFactory.getLog(DefaultAddMoleculeNode.class);
        /**
         * Molecules added since the last partial callback, not the running total.
         */
        int rdct = 0;
        AddMoleculeNode partialCallback = null;
        int partialCallbackCount = 0;

        @Override
        public void addNode(Molecule m,StoreIO io) {
            if (log.isTraceEnabled())
                log.trace("Node added");
            Entity e = io.addEntity();
            io.setRawProperties(m,e,true,true);
            rdct++;
            if ((partialCallback!=null)&&(partialCallbackCount>0)) {
                if (rdct>=partialCallbackCount) {
                    rdct = 0;
                    partialCallback.importFinished(io);
                }
            }
        }

        @Override
        public void importFinished(StoreIO io) {
            if (log.isTraceEnabled())
                log.trace("importFinished() called");
            if ((partialCallback!=null)&&(rdct>0)) {
                rdct = 0;
                partialCallback.importFinished(io);
            }
        }

        public void setPartialCallback(AddMoleculeNode callback,int count) {
            if (log.isTraceEnabled())
                log.trace("setPartialCallback(); count="+count);
            partialCallback = callback;
            partialCallbackCount = count;
        }
    }

    public EntityStore getStore() {
        if (s==null) {
            s = StretchingEntityStore.constructDefaultStretchingStore(0,0,0,0,2);
        }
        return s;
    }

    /**
     * A key seen for the first time adds a new string property, so the same key from different
     * molecules shares one property. For example, key MW under prefix RAWPROP. maps to RAWPROP.MW.
     */
    public static class PropertyMapper {
        Log log = LogFactory.getLog(PropertyMapper.class);
        private EntityStore<?> base = null;
        private String prefix = null;

        public PropertyMapper(EntityStore<?> s,String p) {
            base = s;
            prefix = p;
        }

        public void set(Entity e, String name, String value) {
            String spk = prefix+name;
            int spi = base.getPropertyIndex(spk);
            if (log.isTraceEnabled())
                log.trace("..Set name="+name+" value="+value+" spk="+spk+" spi="+spi);
            if (spi<0) {
                spi = base.addStringProperties(new String[]{spk})[0];
                if (log.isTraceEnabled())
                    log.trace("....Property added. spi="+spi);
            }
            e.flatProperties().setStringProperty(spi, value);
        }
    }

    /**
     * paction records, per source property, whether it is ignored or copied, and pmap records the
     * target property for copied ones. getUnknowns lists source properties with no action yet, so
     * a caller can decide on each before projecting.
     */
    public static class PropertyProjection {
        public static enum MapAction {ignore,copyValue};
        Log log = LogFactory.getLog(PropertyProjection.class);
        private Map<EPropDesc,MapAction> paction = null;
        private Map<EPropDesc,EPropDesc> pmap = null;
        EntityStore<?> from = null;
        EntityStore<?> to = null;

        public PropertyProjection(EntityStore<?> from,EntityStore<?> to) {
            if (log.isTraceEnabled())
                log.trace("Property projection constructed");
            this.from = from;
            this.to = to;
            paction = new HashMap<EPropDesc,MapAction>();
            pmap = new HashMap<EPropDesc,EPropDesc>();
        }

        public Vector<EPropDesc> getUnknowns() {
            if (log.isTraceEnabled())
                log.trace("getUnknowns()");
            Vector<EPropDesc> ret = null;
            Vector<EPropDesc> fp = from.properties().getProperties();
            for (EPropDesc d: fp) {
                if (!paction.containsKey(d)) {
                    if (ret==null)
                        ret = new Vector<EPropDesc>();
                    if (log.isTraceEnabled())
                        log.trace("Unknown: "+d);
                    ret.add(d);
                }
            }
            // Null rather than an empty vector when every source property already has an action.
            return ret;
        }

        public void ensureIgnore(EPropDesc prop) {
            if (log.isTraceEnabled())
                log.trace("ensureIgnore(): "+prop);
            ensureAction(prop,MapAction.ignore,null);
        }

        public EPropDesc ensureCopy(EPropDesc prop) {
            if (log.isTraceEnabled())
                log.trace("ensureCopy(): "+prop);
            if (paction.get(prop)!=MapAction.copyValue) {
                paction.put(prop, MapAction.copyValue);
            }
            // A remembered target is reused only while it matches the source in name and type;
            // otherwise the target store's property of that name and type is fetched or added and
            // remembered.
            EPropDesc tp = pmap.get(prop);
            if ((tp==null)||(!tp.getName().equals(prop.getName()))||(tp.getType()!=prop.getType())) {
                tp = to.properties().getOrAddProperty(prop.getType(), prop.getName(), prop.getBitSetBitCount());
                pmap.put(prop, tp);
            }
            return tp;
        }

        public void ensureAction(EPropDesc prop,MapAction action,EPropDesc targetprop) {
            if (paction.get(prop)!=action) {
                paction.put(prop,action);
            }
            // Ignoring drops any target mapping; any other action records targetprop exactly as
            // given, including null.
            if (action==MapAction.ignore) {
                if (pmap.containsKey(prop))
                    pmap.remove(prop);
            } else {
                if (!Objects.equals(pmap.get(prop),targetprop))
                    pmap.put(prop,targetprop);
            }
        }

        public void projectProperties(Entity src,Entity trg) {
            if (log.isTraceEnabled())
                log.trace("projectProperties() src: "+src);
            // Both entities must belong to the stores given at construction, since the descriptors
            // in paction and pmap come from those stores.
            if (src.getStore()!=from)
                throw new UnsupportedOperationException();
            if (trg.getStore()!=to)
                throw new UnsupportedOperationException();
            EntityProperties sp = src.properties();
            EntityProperties tp = trg.properties();
            // Only copyValue entries are transferred; ignored source properties and those with no
            // action leave the target unchanged.
            for (EPropDesc i: paction.keySet()) {
                MapAction ma = paction.get(i);
                if (ma==MapAction.copyValue) {
                    EPropDesc tpd = pmap.get(i);
                    tp.getProperty(tpd).setValue(sp.getProperty(i).getValue());
                }
            }
            if (log.isTraceEnabled())
                log.trace(".. trg after: "+trg);
        }
    }

}
