/*
 * Presents one growable entity store built from a list of fixed-capacity base stores of 2^14
 * entities each, adding a new base whenever the last one is full. A global entity index is split
 * into a base number (index >> basesizeExp) and a local index (index & basemask). The first base
 * holds the property definitions and their public indices. Each base has one IntPermutation per
 * property type that maps those public indices to its own indices. EntityProxy views route every
 * property read and write through that mapping. The store keeps three change counters and forwards
 * events to a lazily created handler.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.IntPermutation;
import beldetia.clustering.util.IntPermutationImpl;
import beldetia.clustering.util.RAIterator;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StretchingEntityStore implements EntityStore<Entity>, Events.ChangeCountListener {

	/**
	 * Counts instances so that each store gets a distinct logger name suffix.
	 */
	static int ln = 0;
	
	/**
	 * Factory for base stores: called with null for the first base and with the first base as a
	 * template for each later one.
	 */
	public interface BaseEntityStoreConstructor {
		EntityStore construct(int maxEntities,EntityStore sd);
	}
	
	/**
	 * Adds one entity to the given base; add() requires it to land at the next local index of that
	 * base.
	 */
	public interface BaseEntityStoreAdder {
		Entity addEntity(EntityStore es);
	}
	
	Log log = LogFactory.getLog(StretchingEntityStore.class.getName()+".Stretching-"+(ln++));
	
	/**
	 * Set in the constructor from basesizeExp: 1 << 14 = 16384 entities per base, mask 16383.
	 * Global index 20000 gives base 1 and local index 20000 & 16383 = 3616.
	 */
	private int basesize = -1;
	private int basesizeExp = 14;
	private int basemask = -1;
	
	BaseEntityStoreConstructor constructor = null;
	BaseEntityStoreAdder adder = null;
	
	/**
	 * Slot i of bases and of each permutation vector below belong together; add() and
	 * clearEntities() grow and shrink all six vectors in step.
	 */
	Vector<EntityStore> bases = null;
	Vector<IntPermutation> intPropPerm = null;
	Vector<IntPermutation> doublePropPerm = null;
	Vector<IntPermutation> stringPropPerm = null;
	Vector<IntPermutation> objectPropPerm = null;
	Vector<IntPermutation> bitSetPropPerm = null;
	
	Events.DefaultStoreEventHandler seh = null;
	
	/**
	 * Total entities over all bases, used to compute the global index of each new entity.
	 */
	int size = 0;
	
	/**
	 * Counters read by getSSCC, getSCC and getCC; see storeStructureChanged, storeChanged and
	 * changed for which events bump which.
	 */
	private int sscc = 0;
	private int scc = 0;
	private int cc = 0; 
	
	
	/**
	 * Lightweight view of one entity by global index; getEntity creates a new one on each call.
	 */
	private class EntityProxy implements Entity, FlatProperties {

		private int id = -1;
		private Entity entity = null;
		
		private EntityProxy(int id) {
			this.id = id;
			// Resolves the base entity once; property calls then only translate the index through
			// this base's permutation.
			entity = bases.get(id >> basesizeExp).getEntity(id&basemask);
		}
		
		public EntityStore getStore() {
			return StretchingEntityStore.this;
		}

		@Override
		public int getIntProperty(int iPropIndex) {
			return entity.flatProperties().getIntProperty(intPropPerm.get(id>>basesizeExp).getTo(iPropIndex));
		}

		@Override
		public void setIntProperty(int iPropIndex,int iPropValue) {
			// The change counter is bumped before the write and the event is fired after it, so
			// listeners see the new value.
			StretchingEntityStore.this.changed();
			entity.flatProperties().setIntProperty(intPropPerm.get(id>>basesizeExp).getTo(iPropIndex),iPropValue);
			if (seh != null) seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.INTPROP, iPropIndex);
		}

		@Override
		public double getDoubleProperty(int dPropIndex) {
			return entity.flatProperties().getDoubleProperty(doublePropPerm.get(id>>basesizeExp).getTo(dPropIndex));
		}

		@Override
		public void setDoubleProperty(int dPropIndex, double dPropValue) {
			StretchingEntityStore.this.changed();
			entity.flatProperties().setDoubleProperty(doublePropPerm.get(id>>basesizeExp).getTo(dPropIndex),dPropValue);
			if (seh != null) seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.DOUBLEPROP, dPropIndex);
		}

		@Override
		public String getStringProperty(int sPropIndex) {
			// Rejects a negative index before it reaches the permutation lookup.
			if (sPropIndex < 0) throw new IndexOutOfBoundsException(
					"String property index "+ sPropIndex);
			return entity.flatProperties().getStringProperty(stringPropPerm.get(id>>basesizeExp).getTo(sPropIndex));
		}

		public void setStringProperty(int sPropIndex, String sPropValue) {
			StretchingEntityStore.this.changed();
			entity.flatProperties().setStringProperty(stringPropPerm.get(id >> basesizeExp).getTo(sPropIndex),sPropValue);
			if (seh != null) seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.STRINGPROP, sPropIndex);
		}

		@Override
		public void appendStringProperty(int sPropIndex, StringBuffer sb) {
			entity.flatProperties().appendStringProperty(stringPropPerm.get(id >> basesizeExp).getTo(sPropIndex),sb);
		}

		@Override
		public BitSet getBitSetProperty(int bPropIndex) {
			return entity.flatProperties().getBitSetProperty(
					bitSetPropPerm.get(id >> basesizeExp).getTo(bPropIndex));
		}

		@Override
		public boolean isBitSet(int bPropIndex, int bitIndex) {
			return entity.flatProperties().isBitSet(
						bitSetPropPerm.get(id >> basesizeExp).getTo(bPropIndex),bitIndex);
		}

		@Override
		public void setBitSetProperty(int bPropIndex, BitSet bitSetValue) {
			StretchingEntityStore.this.changed();
			entity.flatProperties().setBitSetProperty(bitSetPropPerm.get(id >> basesizeExp).getTo(bPropIndex),bitSetValue);
			if (seh != null) seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.BITSETPROP, bPropIndex);
		}

		@Override
		public void getBitSetProperty(int bPropIndex, BitSet bits) {
			entity.flatProperties().getBitSetProperty(bitSetPropPerm.get(id >> basesizeExp).getTo(bPropIndex),bits);
		}

		@Override
		public Object getObjectProperty(int oPropIndex) {
			return entity.flatProperties().getObjectProperty(objectPropPerm.get(id >> basesizeExp).getTo(oPropIndex));
		}

		@Override
		public void setObjectProperty(int oPropIndex, Object oPropValue) {
			StretchingEntityStore.this.changed();
			entity.flatProperties().setObjectProperty(objectPropPerm.get(id >> basesizeExp).getTo(oPropIndex),oPropValue);
			if (seh != null) seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.OBJECTPROP, oPropIndex);
		}

		

		/**
		 * After this the proxy has no entity and id -1, so any later property call dereferences
		 * null.
		 */
		public void releaseEntity() {
			entity.releaseEntity();
			entity = null;
			id = -1;
		}

		
		/**
		 * Returns a new handler wrapping this proxy on every call.
		 */
		public EntityProperties properties() {
			return new PropertyHandler.DefaultEntityPropertyHandler(this);
		}

		public String toString() {
			return DefaultEntityStore.entityToString(this);
		}

		@Override
		public FlatProperties flatProperties() {
			return this;
		}

		@Override
		public int getIndex() {
			return id;
		}

		
	}
	
	/**
	 * Only the first base exists at first, with identity mappings in each permutation vector,
	 * because its indices are the public ones.
	 */
	public StretchingEntityStore(BaseEntityStoreConstructor entityConstructor,BaseEntityStoreAdder entityAdder) {
		basesize = 1 << basesizeExp;
		basemask = basesize -1;
		constructor = entityConstructor;
		adder = entityAdder;
		size = 0;
		bases = new Vector<EntityStore>();
		intPropPerm = new Vector<IntPermutation>();
		doublePropPerm = new Vector<IntPermutation>();
		stringPropPerm = new Vector<IntPermutation>();
		objectPropPerm = new Vector<IntPermutation>();
		bitSetPropPerm = new Vector<IntPermutation>();
		bases.add(constructor.construct(basesize, null));
		intPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
		doublePropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
		stringPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
		objectPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
		bitSetPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
		if (log.isTraceEnabled()) log.trace("Constructed. basesize="+basesize,new Throwable());
	}
	
	
	/**
	 * The entity is added to the last base unless that base already holds basesize entities. In
	 * that case a new base is built with the first base as template, and the properties of the
	 * first base are re-added by name.
	 */
	public Entity add() {
		EntityStore s = bases.lastElement();
		if (s.size() == basesize) { 
			// need to stretch!
			if (log.isTraceEnabled()) log.trace("last base size="+s.size()+" == basesize; stretching");
			EntityStore fs = bases.firstElement();
			s = constructor.construct(basesize,fs);
			bases.add(s);
			// A type with no properties still needs an entry so that permutation slot i stays
			// aligned with base i.
			if (fs.getIntPropertyCount() != 0) {
				String[] propNames = fs.getIntPropertyNames();
				if (log.isTraceEnabled()) log.trace("fs int property names: "+U.sel(propNames));
				// The mapping pairs the first base's indices for these names with the indices the
				// new base assigned to them.
				intPropPerm.add(IntPermutationImpl.checkIdentityMapping
						(fs.getPropertyIndex(propNames),s.addIntProperties(propNames) )
						);
			} else {
				intPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
			}
			if (fs.getDoublePropertyCount() != 0)  {
				String[] propNames = fs.getDoublePropertyNames();
				if (log.isTraceEnabled()) log.trace("fs double property names: "+U.sel(propNames));
				doublePropPerm.add(IntPermutationImpl.checkIdentityMapping(
						fs.getPropertyIndex(propNames),s.addDoubleProperties(propNames) ));
			} else {
				doublePropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
			}
			if (fs.getStringPropertyCount() != 0) {
				String[] propNames = fs.getStringPropertyNames();
				if (log.isTraceEnabled()) log.trace("fs string property names: "+U.sel(propNames));
				stringPropPerm.add(IntPermutationImpl.checkIdentityMapping(
						fs.getPropertyIndex(propNames),s.addStringProperties(propNames) ));
			} else {
				stringPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
			}
			if (fs.getObjectPropertyCount() != 0) {
				String[] propNames = fs.getObjectPropertyNames();
				if (log.isTraceEnabled()) log.trace("fs object property names: "+U.sel(propNames));
				objectPropPerm.add(IntPermutationImpl.checkIdentityMapping(
						fs.getPropertyIndex(propNames),s.addObjectProperties(propNames) ));
			} else {
				objectPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
			}
			if (fs.getBitSetPropertyCount() != 0) {
				String[] propNames = fs.getBitSetPropertyNames();
				// Bit counts are copied so each bitset property has the same width in the new
				// base.
				int[] bitCounts = fs.getBitSetPropertyBitCounts();
				if (log.isTraceEnabled()) log.trace("fs bitset property names: "+U.sel(propNames));
				bitSetPropPerm.add(IntPermutationImpl.checkIdentityMapping(
						fs.getPropertyIndex(propNames),s.addBitSetProperties(propNames,bitCounts) ));
			} else {
				bitSetPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
			}
		}
		// The new entity is assumed to sit at local index (size-1) & basemask in the last base,
		// which getEntity then resolves. Example: the 16385th add creates base 1, and global index
		// 16384 maps to base 1, local 0.
		adder.addEntity(s);
		size++;
		Entity e = getEntity(size()-1);
		
		// Fires storeChanged before entityAdded, so the counters are already updated when the
		// added event arrives.
		storeChanged();
		if (seh != null) seh.entityAdded(this, size-1);
		return e;
	}
	
	/**
	 * Keeps only the first base and the first entry of each permutation vector, then empties that
	 * base. Only a storeChanged event is fired, with no per-entity removal events.
	 */
	public void clearEntities() {
		size = 0;
		EntityStore base = (EntityStore) U.removeAllButFirst(bases);
		base.clearEntities();
		U.removeAllButFirst(bitSetPropPerm);
		U.removeAllButFirst(intPropPerm);
		U.removeAllButFirst(doublePropPerm);
		U.removeAllButFirst(stringPropPerm);
		U.removeAllButFirst(objectPropPerm);
		storeChanged();
	}
	
	public int size() {
		return size;
	}

	public Entity getEntity(int index) {
		return new EntityProxy(index);
	}

	/**
	 * Works only for proxies from this class; any other Entity fails the cast with
	 * ClassCastException.
	 */
	public int indexOf(Entity e) {
		return ((EntityProxy)e).id;
	}

	/**
	 * All name, type and count lookups go to the first base, since its indices are the ones
	 * callers use.
	 */
	public int getPropertyIndex(String propName) {
		return bases.firstElement().getPropertyIndex(propName);
	}

	
	public PropertyTypes getPropertyType(String propName) {
		return bases.firstElement().getPropertyType(propName);
	}

	public String getIntPropertyName(int iPropIndex) {
		return bases.firstElement().getIntPropertyName(iPropIndex);
	}

	
	public String getDoublePropertyName(int dPropIndex) {
		return bases.firstElement().getDoublePropertyName(dPropIndex);
	}

	public String getStringPropertyName(int sPropIndex) {
		return bases.firstElement().getStringPropertyName(sPropIndex);
	}

	public String getObjectPropertyName(int oPropIndex) {
		return bases.firstElement().getObjectPropertyName(oPropIndex);
	}

	
	public String getBitSetPropertyName(int bPropIndex) {
		return bases.firstElement().getBitSetPropertyName(bPropIndex);
	}

	
	public int getIntPropertyCount() {
		return bases.firstElement().getIntPropertyCount();
	}

	public int getDoublePropertyCount() {
		return bases.firstElement().getDoublePropertyCount();
	}

	public int getStringPropertyCount() {
		return bases.firstElement().getStringPropertyCount();
	}

	public int getObjectPropertyCount() {
		return bases.firstElement().getObjectPropertyCount();
	}

	public int getBitSetPropertyCount() {
		return bases.firstElement().getBitSetPropertyCount();
	}

	public int getBitSetPropertyBitCount(int bPropIndex) {
		return bases.firstElement().getBitSetPropertyBitCount(bPropIndex);
	}

	/**
	 * Adds the properties to the first base, whose returned indices are the public ones, then to
	 * every other base. Each base's mapping is extended when canAdd accepts the new index pairs;
	 * otherwise a new IntPermutationImpl built from the two index arrays replaces that slot. One
	 * propertyAdded event per name follows, then a structure change.
	 */
	public int[] addIntProperties(String[] propNames) {
		if (log.isTraceEnabled()) log.trace("addIntProperties: "+U.sel(propNames));
		EntityStore fs = bases.firstElement();
		int[] firstPropIndex = fs.addIntProperties(propNames);
		for (int i=1;i<bases.size();i++) {
			EntityStore s = bases.get(i);
			int[] basePropIndex = s.addIntProperties(propNames);
			if (intPropPerm.get(i).canAdd(firstPropIndex,basePropIndex)) {
				intPropPerm.get(i).add(firstPropIndex,basePropIndex);
			} else {
				intPropPerm.setElementAt(new IntPermutationImpl(firstPropIndex, basePropIndex),i);
			}
		}
		if (seh != null) for (int i=0;i<propNames.length;i++) {
			seh.propertyAdded(StretchingEntityStore.this, PropertyTypes.INTPROP, firstPropIndex[i],propNames[i]);
		}
		storeStructureChanged();
		return firstPropIndex;
	}

	/**
	 * Same steps as addIntProperties, applied to double properties and doublePropPerm.
	 */
	public int[] addDoubleProperties(String[] propNames) {
		if (log.isTraceEnabled()) log.trace("addDoubleProperties: "+U.sel(propNames));
		EntityStore fs = bases.firstElement();
		int[] firstPropIndex = fs.addDoubleProperties(propNames);
		for (int i=1;i<bases.size();i++) {
			EntityStore s = bases.get(i);
			int[] basePropIndex = s.addDoubleProperties(propNames);
			if (doublePropPerm.get(i).canAdd(firstPropIndex,basePropIndex)) {
				doublePropPerm.get(i).add(firstPropIndex,basePropIndex);
			} else {
				doublePropPerm.setElementAt(new IntPermutationImpl(firstPropIndex, basePropIndex),i);
			}
		}
		if (seh != null) for (int i=0;i<propNames.length;i++) {
			seh.propertyAdded(StretchingEntityStore.this, PropertyTypes.DOUBLEPROP, firstPropIndex[i],propNames[i]);
		}
		storeStructureChanged();
		return firstPropIndex;
	}

	/**
	 * Same steps as addIntProperties. The same bitCounts array goes to every base, so widths agree
	 * across bases.
	 */
	public int[] addBitSetProperties(String[] propNames, int[] bitCounts) {
		if (log.isTraceEnabled()) log.trace("addBitSetProperties: "+U.sel(propNames));
		EntityStore fs = bases.firstElement();
		int[] firstPropIndex = fs.addBitSetProperties(propNames,bitCounts);
		for (int i=1;i<bases.size();i++) {
			EntityStore s = bases.get(i);
			int[] basePropIndex = s.addBitSetProperties(propNames,bitCounts);
			if (bitSetPropPerm.get(i).canAdd(firstPropIndex,basePropIndex)) {
				bitSetPropPerm.get(i).add(firstPropIndex,basePropIndex);
			} else {
				bitSetPropPerm.setElementAt(new IntPermutationImpl(firstPropIndex, basePropIndex),i);
			}
		}
		if (seh != null) for (int i=0;i<propNames.length;i++) {
			seh.propertyAdded(StretchingEntityStore.this, PropertyTypes.BITSETPROP, firstPropIndex[i],propNames[i]);
		}
		storeStructureChanged();
		return firstPropIndex;
	}

	/**
	 * Same steps as addIntProperties, applied to string properties and stringPropPerm.
	 */
	public int[] addStringProperties(String[] propNames) {
		if (log.isTraceEnabled()) log.trace("addStringProperties: "+U.sel(propNames));
		EntityStore fs = bases.firstElement();
		int[] firstPropIndex = fs.addStringProperties(propNames);
		for (int i=1;i<bases.size();i++) {
			EntityStore s = bases.get(i);
			int[] basePropIndex = s.addStringProperties(propNames);
			if (stringPropPerm.get(i).canAdd(firstPropIndex,basePropIndex)) {
				stringPropPerm.get(i).add(firstPropIndex,basePropIndex);
			} else {
				stringPropPerm.setElementAt(new IntPermutationImpl(firstPropIndex, basePropIndex),i);
			}
		}
		if (seh != null) for (int i=0;i<propNames.length;i++) {
			seh.propertyAdded(StretchingEntityStore.this, PropertyTypes.STRINGPROP, firstPropIndex[i],propNames[i]);
		}
		storeStructureChanged();
		return firstPropIndex;
	}

	/**
	 * Same steps as addIntProperties, applied to object properties and objectPropPerm.
	 */
	public int[] addObjectProperties(String[] propNames) {
		if (log.isTraceEnabled()) log.trace("addObjectProperties: "+U.sel(propNames));
		EntityStore fs = bases.firstElement();
		int[] firstPropIndex = fs.addObjectProperties(propNames);
		for (int i=1;i<bases.size();i++) {
			EntityStore s = bases.get(i);
			int[] basePropIndex = s.addObjectProperties(propNames);
			if (objectPropPerm.get(i).canAdd(firstPropIndex,basePropIndex)) {
				objectPropPerm.get(i).add(firstPropIndex,basePropIndex);
			} else {
				objectPropPerm.setElementAt(new IntPermutationImpl(firstPropIndex, basePropIndex),i);
			}
		}
		if (seh != null) for (int i=0;i<propNames.length;i++) {
			seh.propertyAdded(StretchingEntityStore.this, PropertyTypes.OBJECTPROP, firstPropIndex[i],propNames[i]);
		}
		storeStructureChanged();
		return firstPropIndex;
	}

	/**
	 * Returns first-base (public) indices for the names.
	 */
	public int[] getPropertyIndex(String[] propName) {
		return bases.firstElement().getPropertyIndex(propName);
	}

	public String[] getIntPropertyNames() {
		return bases.firstElement().getIntPropertyNames();
	}

	public String[] getDoublePropertyNames() {
		return bases.firstElement().getDoublePropertyNames();
	}

	public String[] getStringPropertyNames() {
		return bases.firstElement().getStringPropertyNames();
	}

	public String[] getObjectPropertyNames() {
		return bases.firstElement().getObjectPropertyNames();
	}

	public String[] getBitSetPropertyNames() {
		return bases.firstElement().getBitSetPropertyNames();
	}

	/**
	 * Read by add() when a new base must copy bitset widths.
	 */
	public int[] getBitSetPropertyBitCounts() {
		return bases.firstElement().getBitSetPropertyBitCounts();
	}

	/**
	 * The handler is created on the first call; until then seh is null and every event-firing site
	 * in this class is skipped.
	 */
	public Events.StoreEventHandler getStoreEventHandler() {
		if (seh == null) seh = new Events.DefaultStoreEventHandler(this);
		return seh;
	}

	
	/**
	 * Returns a new wrapper around this store on every call.
	 */
	public StoreProperties properties() {
		return new PropertyHandler.DefaultEntityStorePropertyHandler(this);
	}

	
	/**
	 * Bumped only by structure changes (property additions).
	 */
	public int getSSCC() {
		return sscc;
	}

	
	/**
	 * Bumped by structure and store changes (adding or clearing entities).
	 */
	public int getSCC() {
		return scc;
	}

	
	/**
	 * Bumped by every change, including single property writes through a proxy.
	 */
	public int getCC() {
		return cc;
	}

	
	/**
	 * Delegates to the shared iterator, which works through size() and getEntity.
	 */
	public RAIterator<Entity> iterator() {
		return DefaultEntityStore.iterator(this);
	}

	
	/**
	 * Structure changes imply store changes and changes, so all three counters rise together.
	 */
	public void storeStructureChanged() {
		sscc++;
		scc++;
		cc++;
		if (seh != null) seh.storeStructureChanged();
	}

	
	/**
	 * Leaves the structure counter alone; bumps the store and general counters.
	 */
	public void storeChanged() {
		scc++;
		cc++;
		if (seh != null) seh.storeChanged();
	}

	public void changed() {
		cc++;
		if (seh != null) seh.changed();
	}
	
    /**
     * Builds a stretching store whose bases are DefaultEntityStores. The first base gets the given
     * counts. Each later base takes its counts from the template: the sum of its bitset bit
     * counts, and its object plus string count passed together as the last argument.
     */
    public static StretchingEntityStore constructDefaultStretchingStore(final int intPropCount,final int bitSetPropCount,final int bitSetBitCount
    		,final int doublePropCount,final int objectPropCount ) {
    	BaseEntityStoreConstructor c = new BaseEntityStoreConstructor() {
			public EntityStore construct(int maxEntities,EntityStore sd) {
				if (sd == null)	return new DefaultEntityStore(maxEntities,intPropCount,bitSetPropCount,bitSetBitCount,doublePropCount,objectPropCount);
				else return new DefaultEntityStore(maxEntities,
						sd.getIntPropertyCount(),
						sd.getBitSetPropertyCount(),
						U.sum(sd.getBitSetPropertyBitCounts()),
						sd.getDoublePropertyCount(),
						sd.getObjectPropertyCount()+sd.getStringPropertyCount()
						);
			}
		};
		// The cast limits this adder to the DefaultEntityStore bases made by the constructor
		// above.
		BaseEntityStoreAdder a = new BaseEntityStoreAdder() {
			public Entity addEntity(EntityStore es) {
				return ((DefaultEntityStore)es).addEntity();
			}
		};
		return new StretchingEntityStore(c,a);
    }

}
