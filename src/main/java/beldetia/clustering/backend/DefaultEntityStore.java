/*
 * Holds a fixed-capacity table of entities whose int, double, String, Object and bit-set
 * properties live in shared column storage rather than in per-entity objects. Each property gets a
 * four-int descriptor in propertyDescriptors, found through the per-type lists in propIndex. The
 * descriptor says whether values sit interleaved in a per-type big array, with the type's modulo
 * as stride, or in a column of their own held in accessoryArray. Entities are handles carrying
 * only a row index, and they resolve the descriptor on every get or set. Three change counters are
 * bumped by mutations and checked by the iterator to detect concurrent modification.
 */
package beldetia.clustering.backend;

import beldetia.clustering.scaffolding.logging.NoLevelLog;
import beldetia.clustering.util.RAIterator;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.EnumMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Capacity is fixed at construction: addEntity refuses to grow past initialSize, and the length of
 * each storage array is derived from initialSize.
 */
public class DefaultEntityStore implements EntityStore<Entity>, Events.ChangeCountListener {

    /**
     * Number of live entities, kept between 0 and initialSize; rows at or above it are rejected by
     * getEntity.
     */
    private int size=0;
    /**
     * Capacity and row count of every column: big arrays hold initialSize*modulo slots, and
     * overflow columns hold initialSize values, or bits times initialSize for bit sets.
     */
    private int initialSize=0;
    private StoreProperties prop=null;
    /**
     * The counters nest: cc moves on every change, scc on store and structure changes, sscc only
     * on structure changes. Since all start at zero, sscc <= scc <= cc holds throughout.
     */
    private int sscc=0;
    private int scc=0;
    private int cc=0;
    /**
     * Notified after the counters are bumped, and only when non-null.
     */
    private Events.DefaultStoreEventHandler dseh=null;

    @Override
    public Events.StoreEventHandler getStoreEventHandler() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Created on first call and cached, so later calls return the same handler.
     */
    public StoreProperties properties() {
        if(prop==null)
            prop=new PropertyHandler.DefaultEntityStorePropertyHandler(this);
        return prop;
    }
    @Override
    public RAIterator<Entity> iterator() {
        return iterator(this);
    }
    /**
     * The iterator snapshots getCC() when created, and every method except getCC and
     * isGetSupported throws ConcurrentModificationException once the store's count differs.
     * Property writes through an entity also bump cc, so writing while iterating invalidates it.
     * get(i) reads by position without moving the cursor used by next().
     */
    public static RAIterator<Entity> iterator(final EntityStore s) {
        return new RAIterator<Entity>() {
            int ccexp=s.getCC();
            int i=0;
            void checkCC(){if(s.getCC()!=ccexp)throw new ConcurrentModificationException();}
            public boolean hasNext() {
                checkCC();
                if(i<s.size())return true;
                return false;
            }
            public Entity next() {
                checkCC();
                if(!hasNext())throw new NoSuchElementException();
                // Each call builds a new entity handle for the current row instead of reusing one.
                return s.getEntity(i++);
            }
            public void remove() {
                checkCC();
                throw new UnsupportedOperationException("Not supported yet.");
            }
            @Override
            public int size() {
                checkCC();
                return s.size();
            }
            @Override
            public Entity get(int i) {
                checkCC();
                return s.getEntity(i);
            }
            @Override
            public void reset() {
                checkCC();
                i=0;
            }
            @Override
            public int getCC() {
                return s.getCC();
            }
            @Override
            public int indexOf(Entity e) {
                checkCC();
                return e.getIndex();
            }
            @Override
            public boolean isGetSupported() {
                return true;
            }
        };
    }
    @Override
    public int getSSCC() {
        return sscc;
    }
    @Override
    public int getSCC() {
        return scc;
    }
    @Override
    public int getCC() {
        return cc;
    }
    /**
     * Adding properties counts as a structure change and bumps all three counters, so every kind
     * of listener sees it.
     */
    public void storeStructureChanged() {
        cc++;
        scc++;
        sscc++;
        if(dseh!=null)dseh.storeStructureChanged();
    }
    /**
     * Entity count changes bump cc and scc but leave sscc, because the property layout is
     * unchanged.
     */
    public void storeChanged() {
        cc++;
        scc++;
        if(dseh!=null)dseh.storeChanged();
    }
    public void changed() {
        cc++;
        if(dseh!=null)dseh.changed();
    }

    /**
     * The id of each constant is what is stored in a descriptor's LOCATION slot. valueOf(int) maps
     * it back and throws for any other value; it overloads the enum's built-in valueOf(String).
     */
    enum PROPSTORAGELOC {
        BIGARRAY(0),
        ACCESSORYARRAY(1);

        private final int ID;
        private PROPSTORAGELOC(int id) {ID=id;}
        public int id(){return ID;}
        public static PROPSTORAGELOC valueOf(int i) {
            switch(i){
                case 0:return PROPSTORAGELOC.BIGARRAY;
                case 1:return PROPSTORAGELOC.ACCESSORYARRAY;
                default:throw new IndexOutOfBoundsException("Invalud id: "+i);
            }
        }
    }
    /**
     * A descriptor is valueCount() consecutive ints starting at its base, and each constant's id
     * is its position within that block. lookupID returns null for an unknown id.
     */
    enum PROPDESCITEMS {
        LOCATION(0),
        OFFSET(1),
        NAMEINDEX(2),
        BITSETBITCOUNT(3);

        private final int ID;
        private PROPDESCITEMS(int id) {ID=id;}
        public int id(){return ID;}
        public static int valueCount() {return values().length;}
        public static PROPDESCITEMS lookupID(int id) {
            for(PROPDESCITEMS pdi:values()) {
                if(pdi.id()==id)return pdi;
            }
            return null;
        }
    }

    /**
     * Row-major: entity id's value for a big-array property sits at id*intArrayModulo+offset. It
     * is created on the first addIntProperties call and never resized.
     */
    int[] intArray=null;
    /**
     * Slots per entity in intArray. Once the array exists, a property whose per-type position is
     * below this value goes there, and the rest go to overflow columns.
     */
    int intArrayModulo=0;
    double[] doubleArray=null;
    int doubleArrayModulo=0;
    /**
     * Each entity owns bitSetModulo consecutive bits. Big-array bit-set properties occupy disjoint
     * sub-ranges found by getFirstMainBitIndex.
     */
    BitSet bitSet=null;
    int bitSetModulo=0;
    /**
     * Shared by String and Object properties, which draw offsets from generalObjectPropertyCount,
     * a single count over both kinds.
     */
    Object[] objectArray=null;
    int objectArrayModulo=0;
    int generalObjectPropertyCount=0;
    /**
     * Mixed list holding property names, referenced by NAMEINDEX, and overflow columns (int[],
     * double[], Object[] or BitSet), referenced by OFFSET. Entries are only appended, so stored
     * indices stay valid.
     */
    Vector accessoryArray=null;
    IntVector propertyDescriptors=null;
    /**
     * Per type, the descriptor bases in order of addition. A property's index within its type is
     * its position in this list.
     */
    Map<PropertyTypes,IntVector> propIndex=null;

    /**
     * Negative sizes raise IndexOutOfBoundsException. The initial counts add no properties: they
     * only preset the per-entity stride of each big array, and a later first add may widen it. The
     * store starts empty with room for initialSize entities.
     */
    public DefaultEntityStore(int initialSize,
                              int initialIntPropCount,
                              int initialBitSetPropCount,
                              int initialBitSetPropBitCount,
                              int initialDoublePropCount,
                              int initialObjectPropertyCount) {
        if( initialSize<0||
            initialBitSetPropBitCount<0||
            initialDoublePropCount<0||
            initialIntPropCount<0||
            initialObjectPropertyCount<0)throw new IndexOutOfBoundsException();
        this.size=0;
        this.initialSize=initialSize;
        // One list per type is created up front, so getPropertyCount and the name lookups never
        // meet a missing key.
        propIndex=new EnumMap<PropertyTypes, IntVector>(PropertyTypes.class);
        for(PropertyTypes pt:PropertyTypes.values()) {
            propIndex.put(pt, new IntVector(5));
        }
        // Used only as the initial capacity of the descriptor vector, which grows as properties
        // are added.
        int pdic=
                (initialIntPropCount+
                initialBitSetPropCount+
                initialDoublePropCount+
                initialObjectPropertyCount)*3;
        this.propertyDescriptors=new IntVector(pdic);
        this.intArrayModulo=initialIntPropCount;
        this.doubleArrayModulo=initialDoublePropCount;
        // For bit sets the stride is a bit count rather than a property count.
        this.bitSetModulo=initialBitSetPropBitCount;
        this.objectArrayModulo=initialObjectPropertyCount;
        this.accessoryArray=new Vector(10);
    }

    public int size() {
        return size;
    }
    @Override
    public void clearEntities() {
        // Emptying an already empty store raises no change event.
        if(size==0)return;
        // Only the count is reset. Stored values stay in the arrays, so an entity added again at a
        // former index reads the values left there.
        size=0;
        storeChanged();
    }
    public Entity addEntity() {
        // Throws once capacity is reached. There is no growth path, because every column is sized
        // from initialSize.
        if(size==initialSize)throw new IndexOutOfBoundsException();
        size++;
        storeChanged();
        return getEntity(size-1);
    }
    @Override
    public Entity getEntity(int index) {
        if(index<0||index>=size)throw new IndexOutOfBoundsException();
        return new LightWeightEntityImpl(index);
    }
    public int indexOf(Entity e) {
        // Only handles made by this store work here; an Entity of any other class makes the cast
        // throw ClassCastException.
        return ((LightWeightEntityImpl)e).id;
    }

    /**
     * Searches types in PropertyTypes order and returns the position within the first type holding
     * the name. The result is per-type, so it needs getPropertyType to be read correctly; -1 means
     * no property has that name.
     */
    public int getPropertyIndex(String propName) {
        for(PropertyTypes pt:PropertyTypes.values()) {
            for(int i=0;i<getPropertyCount(pt);i++){
                String pn=getPropertyName(pt, i);
                if(pn.equals(propName))return i;
            }
        }
        return -1;
    }
    @Override
    public int[] getPropertyIndex(String[] propName) {
        int[] ret=new int[propName.length];
        for(int i=0;i<ret.length;i++)
            ret[i]=getPropertyIndex(propName[i]);
        return ret;
    }
    @Override
    public PropertyTypes getPropertyType(String propName) {
        for(PropertyTypes pt:PropertyTypes.values()) {
            for(int i=0;i<getPropertyCount(pt);i++){
                String pn=getPropertyName(pt, i);
                if(pn.equals(propName))return pt;
            }
        }
        return null;
    }
    private int getPropertyCount(PropertyTypes type) {
        return propIndex.get(type).size();
    }
    /**
     * Each name is reached in two hops: propIndex gives the descriptor base, and the NAMEINDEX
     * slot gives the accessoryArray entry holding the String.
     */
    private String[] getPropertyNames(PropertyTypes type) {
        IntVector iv=propIndex.get(type);
        String[] ret=new String[iv.size()];
        for(int i=0;i<iv.size();i++) {
            int base=iv.get(i);
            ret[i]=(String)accessoryArray.get(
                    propertyDescriptors.get(base+PROPDESCITEMS.NAMEINDEX.id()));
        }
        return ret;
    }
    private String getPropertyName(PropertyTypes type, int pi) {
        IntVector iv=propIndex.get(type);
        // Bounds are checked against this type's list, so an index valid for another type can
        // still throw.
        if(pi<0||pi>=iv.size())throw new IndexOutOfBoundsException();
        int base=iv.get(pi);
        return (String)accessoryArray.get(
                propertyDescriptors.get(base+PROPDESCITEMS.NAMEINDEX.id()));
    }

    public String getIntPropertyName(int iPropIndex) {
        return getPropertyName(PropertyTypes.INTPROP,iPropIndex);
    }
    public String[] getIntPropertyNames() {
        return getPropertyNames(PropertyTypes.INTPROP);
    }
    public String getDoublePropertyName(int dPropIndex) {
        return getPropertyName(PropertyTypes.DOUBLEPROP,dPropIndex);
    }
    public String[] getDoublePropertyNames() {
        return getPropertyNames(PropertyTypes.DOUBLEPROP);
    }
    public String getStringPropertyName(int sPropIndex) {
        return getPropertyName(PropertyTypes.STRINGPROP,sPropIndex);
    }
    public String[] getStringPropertyNames() {
        return getPropertyNames(PropertyTypes.STRINGPROP);
    }
    public String getObjectPropertyName(int oPropIndex) {
        return getPropertyName(PropertyTypes.OBJECTPROP,oPropIndex);
    }
    public String[] getObjectPropertyNames() {
        return getPropertyNames(PropertyTypes.OBJECTPROP);
    }
    public String getBitSetPropertyName(int bPropIndex) {
        return getPropertyName(PropertyTypes.BITSETPROP,bPropIndex);
    }
    public String[] getBitSetPropertyNames() {
        return getPropertyNames(PropertyTypes.BITSETPROP);
    }
    public int[] getBitSetPropertyBitCounts() {
        int[] ret=new int[getBitSetPropertyCount()];
        for(int i=0;i<ret.length;i++)
            ret[i]=getBitSetPropertyBitCount(i);
        return ret;
    }
    public int getIntPropertyCount() {
        return getPropertyCount(PropertyTypes.INTPROP);
    }
    public int getDoublePropertyCount() {
        return getPropertyCount(PropertyTypes.DOUBLEPROP);
    }
    public int getStringPropertyCount() {
        return getPropertyCount(PropertyTypes.STRINGPROP);
    }
    public int getObjectPropertyCount() {
        return getPropertyCount(PropertyTypes.OBJECTPROP);
    }
    public int getBitSetPropertyCount() {
        return getPropertyCount(PropertyTypes.BITSETPROP);
    }
    /**
     * Rejects an empty array, and any name already used by a property of any type, since
     * getPropertyIndex searches all types.
     */
    private void checkPropNames(String[] propNames) {
        if(propNames.length==0)throw new IndexOutOfBoundsException();
        for(int pn=0;pn<propNames.length;pn++) {
            String n=propNames[pn];
            if(getPropertyIndex(n)!=-1)
                throw new UnsupportedOperationException("Property name already present "+n);
        }
    }
    /**
     * Counters are bumped before validation, so a call rejected by checkPropNames still
     * invalidates open iterators. Example with intArrayModulo 2 and names {a,b,c}: a and b get
     * big-array offsets 0 and 1. For c, its name lands at accessoryArray index k, and its
     * int[initialSize] column lands at k+1, which becomes its OFFSET. Returns the per-type indices
     * of the new properties.
     */
    public int[] addIntProperties(String[] propNames) {
        storeStructureChanged();
        checkPropNames(propNames);
        if(intArray==null){
            // On first use the stride widens to fit the whole first batch, so all of it goes in
            // the big array.
            if(intArrayModulo<propNames.length)intArrayModulo=propNames.length;
            intArray=new int[initialSize*intArrayModulo];
        }
        int[] ret=new int[propNames.length];
        for(int pn=0;pn<propNames.length;pn++) {
            String n=propNames[pn];
            // The new descriptor starts at the current end of the vector, and its base is recorded
            // before the placeholders are appended.
            int base=propertyDescriptors.size();
            IntVector piv=propIndex.get(PropertyTypes.INTPROP);
            int propct=piv.size();
            ret[pn]=piv.size();
            piv.add(base);
            // Slots start at -1; BITSETBITCOUNT stays -1 for every type except bit sets.
            for(int i=0;i<PROPDESCITEMS.valueCount();i++)
                propertyDescriptors.add(-1);
            propertyDescriptors.set(base+PROPDESCITEMS.NAMEINDEX.id(), accessoryArray.size());
            accessoryArray.add(n);
            if(propct<intArrayModulo) {
                propertyDescriptors.set(base+PROPDESCITEMS.LOCATION.id(),PROPSTORAGELOC.BIGARRAY.id());
                propertyDescriptors.set(base+PROPDESCITEMS.OFFSET.id(),propct);
            } else {
                int[] newaa=new int[initialSize];
                propertyDescriptors.set(base+PROPDESCITEMS.LOCATION.id(),PROPSTORAGELOC.ACCESSORYARRAY.id());
                // OFFSET is read before the column is added, so it equals the index the column is
                // about to get.
                propertyDescriptors.set(base+PROPDESCITEMS.OFFSET.id(),accessoryArray.size());
                accessoryArray.add(newaa);
            }
        }
        return ret;
    }

    /**
     * Same layout and placement rules as addIntProperties, using doubleArray, doubleArrayModulo
     * and double[] overflow columns.
     */
    public int[] addDoubleProperties(String[] propNames) {
        storeStructureChanged();
        checkPropNames(propNames);
        if(doubleArray==null){
            if(doubleArrayModulo<propNames.length)doubleArrayModulo=propNames.length;
            doubleArray=new double[initialSize*doubleArrayModulo];
        }
        int[] ret=new int[propNames.length];
        for(int pn=0;pn<propNames.length;pn++) {
            String n=propNames[pn];
            int base=propertyDescriptors.size();
            IntVector piv=propIndex.get(PropertyTypes.DOUBLEPROP);
            int propct=piv.size();
            ret[pn]=piv.size();
            piv.add(base);
            for(int i=0;i<PROPDESCITEMS.valueCount();i++)
                propertyDescriptors.add(-1);
            propertyDescriptors.set(base+PROPDESCITEMS.NAMEINDEX.id(), accessoryArray.size());
            accessoryArray.add(n);
            if(propct<doubleArrayModulo) {
                propertyDescriptors.set(base+PROPDESCITEMS.LOCATION.id(),PROPSTORAGELOC.BIGARRAY.id());
                propertyDescriptors.set(base+PROPDESCITEMS.OFFSET.id(),propct);
            } else {
                double[] newaa=new double[initialSize];
                propertyDescriptors.set(base+PROPDESCITEMS.LOCATION.id(),PROPSTORAGELOC.ACCESSORYARRAY.id());
                propertyDescriptors.set(base+PROPDESCITEMS.OFFSET.id(),accessoryArray.size());
                accessoryArray.add(newaa);
            }
        }
        return ret;
    }

    /**
     * Checks the per-type index against that type's property count, then turns it into the
     * descriptor's base in propertyDescriptors.
     */
    private int getPropDescBase(PropertyTypes ptype, int pindex) {
        if(pindex<0)throw new IndexOutOfBoundsException("Property index out of range: "+pindex+" type: "+ptype);
        if(pindex>=getPropertyCount(ptype))
            throw new IndexOutOfBoundsException("Property index out of range: "+pindex+" type: "+ptype);
        return propIndex.get(ptype).get(pindex);
    }
    public int getBitSetPropertyBitCount(int bPropIndex) {
        int base=getPropDescBase(PropertyTypes.BITSETPROP, bPropIndex);
        return propertyDescriptors.get(base+PROPDESCITEMS.BITSETBITCOUNT.id());
    }
    private int getPropStorageOffset(PropertyTypes ptype, int propIndex) {
        int base=getPropDescBase(ptype, propIndex);
        return propertyDescriptors.get(base+PROPDESCITEMS.OFFSET.id());
    }
    private PROPSTORAGELOC getPropStorageLoc(PropertyTypes ptype, int propIndex) {
        int base=getPropDescBase(ptype, propIndex);
        return PROPSTORAGELOC.valueOf(propertyDescriptors.get(base+PROPDESCITEMS.LOCATION.id()));
    }
    /**
     * First-fit search for bitCount free bits within an entity's bitSetModulo bits, avoiding the
     * ranges of big-array bit-set properties. Each pass moves the candidate past the first range
     * it overlaps and restarts, and a clean pass ends the search. Example with stride 10 and
     * ranges [0,3) and [5,8): a request for 2 moves 0 to 3, finds no overlap and returns 3. A
     * request for 3 moves 3 to 8, and since 8+3 > 10 it returns -1.
     */
    private int getFirstMainBitIndex(int bitCount) {
        int retc=0;
        for(boolean retcm=true;retcm;) {
            retcm=false;
            for(int i=0;i<getBitSetPropertyCount();i++) {
                if(getPropStorageLoc(PropertyTypes.BITSETPROP, i)==
                        PROPSTORAGELOC.BIGARRAY) {
                    int of=getPropStorageOffset(PropertyTypes.BITSETPROP, i);
                    int bc=getBitSetPropertyBitCount(i);
                    // The first case: the candidate starts before the range but runs into it.
                    if(retc<of&&retc+bitCount>of) {
                        retc=of+bc;
                        retcm=true;
                        break;
                    } else if(retc>=of&&retc<of+bc) {
                        retc=of+bc;
                        retcm=true;
                        break;
                    }
                }
            }
        }
        if(bitSetModulo>=retc+bitCount)return retc;
        return -1;
    }
    /**
     * bitCounts[pn] is read for each name, so bitCounts needs at least as many entries as
     * propNames. On first use the stride widens to the sum of the requested bit counts. A property
     * that fits in the big array gets a bit offset; otherwise it gets its own BitSet, where entity
     * id uses bits id*bc up to id*bc+bc.
     */
    public int[] addBitSetProperties(String[] propNames, int[] bitCounts) {
        storeStructureChanged();
        checkPropNames(propNames);
        if(bitSet==null){
            if(bitSetModulo<U.sum(bitCounts))bitSetModulo=U.sum(bitCounts);
            bitSet=new BitSet(initialSize*bitSetModulo);
        }
        int[] ret=new int[propNames.length];
        IntVector piv=propIndex.get(PropertyTypes.BITSETPROP);
        for(int pn=0;pn<propNames.length;pn++) {
            String n=propNames[pn];
            int base=propertyDescriptors.size();
            // The search runs before this property's descriptor exists, so it sees only earlier
            // properties. Its descriptor is complete before the next name is placed, so later
            // names avoid its range.
            int ofs=getFirstMainBitIndex(bitCounts[pn]);
            ret[pn]=piv.size();
            piv.add(base);
            for(int i=0;i<PROPDESCITEMS.valueCount();i++)
                propertyDescriptors.add(-1);
            propertyDescriptors.set(base+PROPDESCITEMS.NAMEINDEX.id(), accessoryArray.size());
            propertyDescriptors.set(base+PROPDESCITEMS.BITSETBITCOUNT.id(), bitCounts[pn]);
            accessoryArray.add(n);
            if(ofs>=0) {
                propertyDescriptors.set(base+PROPDESCITEMS.LOCATION.id(),PROPSTORAGELOC.BIGARRAY.id());
                propertyDescriptors.set(base+PROPDESCITEMS.OFFSET.id(),ofs);
            } else {
                BitSet newbs=new BitSet(bitCounts[pn]*initialSize);
                propertyDescriptors.set(base+PROPDESCITEMS.LOCATION.id(),PROPSTORAGELOC.ACCESSORYARRAY.id());
                propertyDescriptors.set(base+PROPDESCITEMS.OFFSET.id(),accessoryArray.size());
                accessoryArray.add(newbs);
            }
        }
        return ret;
    }
    /**
     * String and Object properties share objectArray, and generalObjectPropertyCount counts both
     * kinds, while the returned index counts only propType. Example with stride 2: adding String
     * s, then Object o, gives offsets 0 and 1. The next String goes to an overflow column even
     * though it is only the second String.
     */
    private int[] addGeneralObjectProperties(PropertyTypes propType, String[] propNames) {
        storeStructureChanged();
        checkPropNames(propNames);
        if(objectArray==null){
            if(objectArrayModulo<propNames.length)objectArrayModulo=propNames.length;
            objectArray=new Object[initialSize*objectArrayModulo];
        }
        int[] ret=new int[propNames.length];
        for(int pn=0;pn<propNames.length;pn++) {
            String n=propNames[pn];
            int base=propertyDescriptors.size();
            IntVector piv=propIndex.get(propType);
            ret[pn]=piv.size();
            piv.add(base);
            for(int i=0;i<PROPDESCITEMS.valueCount();i++)
                propertyDescriptors.add(-1);
            propertyDescriptors.set(base+PROPDESCITEMS.NAMEINDEX.id(), accessoryArray.size());
            accessoryArray.add(n);
            if(generalObjectPropertyCount<objectArrayModulo) {
                propertyDescriptors.set(base+PROPDESCITEMS.LOCATION.id(),PROPSTORAGELOC.BIGARRAY.id());
                propertyDescriptors.set(base+PROPDESCITEMS.OFFSET.id(),generalObjectPropertyCount);
            } else {
                Object[] newaa=new Object[initialSize];
                propertyDescriptors.set(base+PROPDESCITEMS.LOCATION.id(),PROPSTORAGELOC.ACCESSORYARRAY.id());
                propertyDescriptors.set(base+PROPDESCITEMS.OFFSET.id(),accessoryArray.size());
                accessoryArray.add(newaa);
            }
            generalObjectPropertyCount++;
        }
        return ret;
    }
    /**
     * Delegates with the STRINGPROP type, so names come back as String property indices.
     */
    public int[] addStringProperties(String[] propNames) {
        storeStructureChanged();
        return addGeneralObjectProperties(PropertyTypes.STRINGPROP,propNames);
    }
    public int[] addObjectProperties(String[] propNames) {
        storeStructureChanged();
        return addGeneralObjectProperties(PropertyTypes.OBJECTPROP,propNames);
    }

    /**
     * Handle that stores only the row index. Every accessor looks up offset and location again on
     * each call, so it reads the store's current arrays and layout rather than a copy.
     */
    private class LightWeightEntityImpl implements Entity, FlatProperties {
        private int id=-1;
        private EntityProperties prop=null;
        private LightWeightEntityImpl(int id) {
            this.id=id;
        }
        @Override
        public EntityStore getStore() {return DefaultEntityStore.this;}
        /**
         * Big-array address example: stride 3, id 4, offset 1 gives slot 13. For overflow
         * properties the offset indexes accessoryArray, and the value is column[id].
         */
        public int getIntProperty(int iPropIndex) {
            int ofs=getPropStorageOffset(PropertyTypes.INTPROP, iPropIndex);
            if(getPropStorageLoc(PropertyTypes.INTPROP, iPropIndex)==PROPSTORAGELOC.BIGARRAY)
                return intArray[id*intArrayModulo+ofs];
            int[] aa=(int[])accessoryArray.get(ofs);
            return aa[id];
        }
        public void setIntProperty(int iPropIndex, int iPropValue) {
            // cc is bumped before the index is validated, so a write that throws still invalidates
            // open iterators.
            changed();
            int ofs=getPropStorageOffset(PropertyTypes.INTPROP, iPropIndex);
            if(getPropStorageLoc(PropertyTypes.INTPROP, iPropIndex)==PROPSTORAGELOC.BIGARRAY)
                intArray[id*intArrayModulo+ofs]=iPropValue;
            else {
                int[] aa=(int[])accessoryArray.get(ofs);
                aa[id]=iPropValue;
            }
        }
        public double getDoubleProperty(int dPropIndex) {
            int ofs=getPropStorageOffset(PropertyTypes.DOUBLEPROP, dPropIndex);
            if(getPropStorageLoc(PropertyTypes.DOUBLEPROP, dPropIndex)==PROPSTORAGELOC.BIGARRAY)
                return doubleArray[id*doubleArrayModulo+ofs];
            double[] aa=(double[])accessoryArray.get(ofs);
            return aa[id];
        }
        public void setDoubleProperty(int dPropIndex, double dPropValue) {
            changed();
            int ofs=getPropStorageOffset(PropertyTypes.DOUBLEPROP, dPropIndex);
            if(getPropStorageLoc(PropertyTypes.DOUBLEPROP, dPropIndex)==PROPSTORAGELOC.BIGARRAY)
                doubleArray[id*doubleArrayModulo+ofs]=dPropValue;
            else {
                double[] aa=(double[])accessoryArray.get(ofs);
                aa[id]=dPropValue;
            }
        }
        public String getStringProperty(int sPropIndex) {
            if(sPropIndex<0)throw new IndexOutOfBoundsException("String property index "+sPropIndex);
            int ofs=getPropStorageOffset(PropertyTypes.STRINGPROP, sPropIndex);
            if(getPropStorageLoc(PropertyTypes.STRINGPROP, sPropIndex)==PROPSTORAGELOC.BIGARRAY)
                return (String)objectArray[id*objectArrayModulo+ofs];
            Object[] aa=(Object[])accessoryArray.get(ofs);
            return (String)aa[id];
        }
        public void setStringProperty(int sPropIndex, String sPropValue) {
            changed();
            int ofs=getPropStorageOffset(PropertyTypes.STRINGPROP, sPropIndex);
            if(getPropStorageLoc(PropertyTypes.STRINGPROP, sPropIndex)==PROPSTORAGELOC.BIGARRAY)
                objectArray[id*objectArrayModulo+ofs]=sPropValue;
            else {
                Object[] aa=(Object[])accessoryArray.get(ofs);
                aa[id]=sPropValue;
            }
        }
        /**
         * An unset String arrives as null, and StringBuffer.append then writes "null".
         */
        public void appendStringProperty(int sPropIndex, StringBuffer sb) {
            sb.append(getStringProperty(sPropIndex));
        }
        /**
         * BitSet.get(from,to) returns a new BitSet, so changing the result leaves the store
         * untouched. Bit 0 of the result is the property's first bit.
         */
        public BitSet getBitSetProperty(int bPropIndex) {
            BitSet bs;
            int bc=getBitSetPropertyBitCount(bPropIndex);
            int ofs=getPropStorageOffset(PropertyTypes.BITSETPROP, bPropIndex);
            if(getPropStorageLoc(PropertyTypes.BITSETPROP, bPropIndex)==PROPSTORAGELOC.BIGARRAY)
                return bitSet.get(id*bitSetModulo+ofs,id*bitSetModulo+ofs+bc);
            bs=(BitSet)accessoryArray.get(ofs);
            return bs.get(bc*id,bc*id+bc);
        }
        public boolean isBitSet(int bPropIndex, int bitIndex) {
            int bc=getBitSetPropertyBitCount(bPropIndex);
            // Bits at or past the property's width read as false without touching storage.
            if(bitIndex>=bc)
                return false;
            BitSet bs;
            int ofs=getPropStorageOffset(PropertyTypes.BITSETPROP, bPropIndex);
            if(getPropStorageLoc(PropertyTypes.BITSETPROP, bPropIndex)==PROPSTORAGELOC.BIGARRAY)
                return bitSet.get(id*bitSetModulo+ofs+bitIndex);
            bs=(BitSet)accessoryArray.get(ofs);
            return bs.get(id*bc+bitIndex);
        }
        /**
         * Rejects b if its highest set bit is at or past bc, since length() is that bit plus one.
         * The range is cleared, then each set bit is copied. Example with bc 4, b {1,3} and from
         * 20: bits 20 to 23 are cleared, then 21 and 23 are set.
         */
        public void setBitSetProperty(int bPropIndex, BitSet b) {
            changed();
            BitSet bs;
            int bc=getBitSetPropertyBitCount(bPropIndex);
            if(b.length()>bc)throw new IndexOutOfBoundsException();
            int from=0;
            int to=0;
            int ofs=getPropStorageOffset(PropertyTypes.BITSETPROP, bPropIndex);
            if(getPropStorageLoc(PropertyTypes.BITSETPROP, bPropIndex)==PROPSTORAGELOC.BIGARRAY) {
                bs=bitSet;
                from=id*bitSetModulo+ofs;
                to=id*bitSetModulo+ofs+bc;
            } else {
                bs=(BitSet)accessoryArray.get(ofs);
                from=id*bc;
                to=id*bc+bc;
            }
            bs.clear(from,to);
            for(int i=b.nextSetBit(0);i<bc&&i>=0;i=b.nextSetBit(i+1))
                bs.set(from+i);
        }
        /**
         * Fills the caller's BitSet. Its contents on entry must also fit in bc bits, or the length
         * check throws. Bits 0 to bc-1 are cleared, then each set stored bit at from+k sets bit k.
         */
        public void getBitSetProperty(int bPropIndex, BitSet b) {
            BitSet bs;
            int bc = getBitSetPropertyBitCount(bPropIndex);
            if(b.length()>bc)throw new IndexOutOfBoundsException();
            int from=0;
            int to=0;
            int ofs=getPropStorageOffset(PropertyTypes.BITSETPROP, bPropIndex);
            if(getPropStorageLoc(PropertyTypes.BITSETPROP, bPropIndex)==PROPSTORAGELOC.BIGARRAY) {
                bs=bitSet;
                from=id*bitSetModulo+ofs;
                to=id*bitSetModulo+ofs+bc;
            } else {
                bs=(BitSet)accessoryArray.get(ofs);
                from=id*bc;
                to=id*bc+bc;
            }
            b.clear(0,bc);
            // nextSetBit returns -1 when no bit is left, and the i>=0 test ends the loop then.
            for(int i=bs.nextSetBit(from);i<to&&i>=0;i=bs.nextSetBit(i+1))
                b.set(i-from);
        }
        public Object getObjectProperty(int oPropIndex) {
            int ofs=getPropStorageOffset(PropertyTypes.OBJECTPROP, oPropIndex);
            if(getPropStorageLoc(PropertyTypes.OBJECTPROP, oPropIndex)==PROPSTORAGELOC.BIGARRAY)
                return objectArray[id*objectArrayModulo+ofs];
            Object[] aa=(Object[])accessoryArray.get(ofs);
            return aa[id];
        }
        public void setObjectProperty(int oPropIndex, Object o) {
            changed();
            int ofs=getPropStorageOffset(PropertyTypes.OBJECTPROP, oPropIndex);
            if(getPropStorageLoc(PropertyTypes.OBJECTPROP, oPropIndex)==PROPSTORAGELOC.BIGARRAY)
                objectArray[id*objectArrayModulo+ofs]=o;
            else {
                Object[] aa=(Object[])accessoryArray.get(ofs);
                aa[id]=o;
            }
        }

        /**
         * Afterwards getIndex returns -1, and accessors address row -1.
         */
        public void releaseEntity() {
            id=-1;
        }
        /**
         * Builds a new handler on each call, unlike the store-level properties(), which caches
         * one.
         */
        public EntityProperties properties() {
            return new PropertyHandler.DefaultEntityPropertyHandler(this);
        }
        public FlatProperties flatProperties() {
            return this;
        }
        public int getIndex() {
            return id;
        }
    }
    /**
     * The table is built only when the log is enabled.
     */
    public static void printDetails(EntityStore es, NoLevelLog log) {
        if(!log.isEnabled())return;
        StringBuffer b=new StringBuffer(1000);
        printDetails(es, b);
        log.log(b.toString());
    }
    /**
     * Row -1 is the header of names, and each entity gets one tab-separated row after it. Columns
     * follow a fixed order: String, int, double, bit set, Object.
     */
    public static void printDetails(EntityStore es, StringBuffer b) {
        b.append("Store data:\n");
        for(int i=-1;i<es.size();i++){
            boolean head=i==-1;
            b.append(head?"#":(i+""));
            Entity e=head?null:es.getEntity(i);
            for(int j=0;j<es.getStringPropertyCount();j++){
                b.append("\t");
                b.append(head?es.getStringPropertyName(j):e.flatProperties().getStringProperty(j));
            }
            for(int j=0;j<es.getIntPropertyCount();j++){
                b.append("\t");
                b.append(head?es.getIntPropertyName(j):e.flatProperties().getIntProperty(j));
            }
            for(int j=0;j<es.getDoublePropertyCount();j++){
                b.append("\t");
                b.append(head?es.getDoublePropertyName(j):e.flatProperties().getDoubleProperty(j));
            }
            for(int j=0;j<es.getBitSetPropertyCount();j++){
                b.append("\t");
                b.append(head?es.getBitSetPropertyName(j)+"("+es.getBitSetPropertyBitCount(j)+"bits)":
                                    e.flatProperties().getBitSetProperty(j));
            }
            for(int j=0;j<es.getObjectPropertyCount();j++){
                b.append("\t");
                b.append(head?es.getObjectPropertyName(j):e.flatProperties().getObjectProperty(j)+"");
            }
            b.append("\n");
        }
    }
    /**
     * Skips building the text when the log is disabled.
     */
    public static void printSummary(EntityStore es, NoLevelLog log) {
        if(!log.isEnabled())return;
        StringBuffer b=new StringBuffer(100);
        printSummary(es, b);
        log.log(b);
    }
    /**
     * One line per property type giving the count and names; bit-set names also show their widths.
     */
    public static void printSummary(EntityStore es, StringBuffer sb) {
        sb.append("size: "+es.size()+"\n");
        sb.append("int properties ("+es.getIntPropertyCount()+"):");
        for(int i=0;i<es.getIntPropertyCount();i++)
            sb.append(" "+es.getIntPropertyName(i));
        sb.append("\n");
        sb.append("double properties ("+es.getDoublePropertyCount()+"):");
        for(int i=0;i<es.getDoublePropertyCount();i++)
            sb.append(" "+es.getDoublePropertyName(i));
        sb.append("\n");
        sb.append("String properties ("+es.getStringPropertyCount()+"):");
        for(int i=0;i<es.getStringPropertyCount();i++)
            sb.append(" "+es.getStringPropertyName(i));
        sb.append("\n");
        sb.append("BitSet properties ("+es.getBitSetPropertyCount()+"):");
        for(int i=0;i<es.getBitSetPropertyCount();i++)
            sb.append(" "+es.getBitSetPropertyName(i)+" ("+es.getBitSetPropertyBitCount(i)+" bits)");
        sb.append("\n");
        sb.append("Object properties ("+es.getObjectPropertyCount()+"):");
        for(int i=0;i<es.getObjectPropertyCount();i++)
            sb.append(" "+es.getObjectPropertyName(i));
        sb.append("\n");
        sb.append("\n");
    }
    /**
     * Level 0 prints size and property count, level 1 adds one line per property descriptor, and
     * level 2 or more also lists entities when there are any. Entities are walked with the
     * iterator, so a change during the walk throws.
     */
    public static void toString(EntityStore s, StringBuffer sb, String prefix, int level) {
        sb.append(prefix);
        sb.append("Store:\n");
        sb.append(prefix);
        sb.append("size:           "+s.size()+"\n");
        Vector<EPropDesc> props=s.properties().getProperties();
        sb.append(prefix);
        sb.append("property count: "+props.size()+"\n");
        if(level>0) {
            sb.append(prefix);
            sb.append("Properties:\n");
            for(EPropDesc d:props) {
                sb.append(prefix);
                sb.append("  ");
                sb.append(d.toString());
                sb.append("\n");
            }
        }
        if(level>1&&s.size()>0) {
            sb.append(prefix);
            sb.append("Entities:\n");
            RAIterator i=s.iterator();
            while(i.hasNext()) {
                sb.append(prefix);
                sb.append("  ");
                sb.append(i.next().toString());
                sb.append("\n");
            }
        }
    }
    /**
     * Appends a dump of the internal property index, descriptor and accessory tables.
     */
    public void dumpContents(StringBuffer sb) {
        sb.append("propIndex map\n");
        for(PropertyTypes pt:PropertyTypes.values()) {
            IntVector iv=propIndex.get(pt);
            sb.append("  "+pt.toString()+" (siz="+iv.size()+"): "+iv.toString()+"\n");
        }
        sb.append("propertyDescriptors array:\n");
        sb.append("#");
        for(int i=0;i<PROPDESCITEMS.valueCount();i++)
            sb.append("\t"+PROPDESCITEMS.lookupID(i).toString());
        sb.append("\n");
        int i=0;
        // Prints one row per descriptor block, annotating NAMEINDEX with the name it points to and
        // LOCATION with its constant.
        while(i<propertyDescriptors.size()) {
            sb.append(i);
            for(int j=0;j<PROPDESCITEMS.valueCount()&&i<propertyDescriptors.size();j++) {
                sb.append("\t");
                int pdv=propertyDescriptors.get(i++);
                sb.append(pdv);
                PROPDESCITEMS pdi=PROPDESCITEMS.lookupID(j);
                if(pdi==PROPDESCITEMS.NAMEINDEX)
                    sb.append(" (->"+accessoryArray.get(pdv)+")");
                else if(pdi==PROPDESCITEMS.LOCATION)
                    sb.append(" ("+PROPSTORAGELOC.valueOf(pdv)+")");
            }
            sb.append("\n");
        }
        sb.append("accessoryArray\n");
        sb.append("  #\ttype\tvalue\n");
        for(int i1=0;i1<accessoryArray.size();i1++) {
            Object o=accessoryArray.get(i1);
            // Each entry shows its class name. Overflow columns are arrays, so their text is
            // Object.toString's type and hash rather than their contents; a BitSet prints its set
            // bits.
            String types=o.getClass().getSimpleName();
            sb.append("  "+i1+"\t"+types+"\t"+o.toString()+"\n");
        }
    }
    /**
     * The index comes from the owning store's indexOf. Names, values and types come from iterating
     * the entity's properties() view.
     */
    public static String entityToString(Entity e) {
        StringBuffer b=new StringBuffer();
        b.append("#"+e.getStore().indexOf(e));
        for(EPropValue i:e.properties()) {
            b.append(" "+i.getName()+": "+i.getValue()+" ("+i.getType()+")");
        }
        return b.toString();
    }
}
