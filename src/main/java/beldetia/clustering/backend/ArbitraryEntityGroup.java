/*
 * Holds a group of entities as a set of integer positions into a backing EntityStore. Entities are
 * turned into positions with store.indexOf on add, remove and contains, and positions are turned
 * back into entities with store.getEntity on get. The store reference doubles as the released
 * flag: releaseEntityGroup nulls it, and from then on every method that needs the store throws
 * UnsupportedOperationException. A change counter, read through getCC, is bumped on each mutation.
 * An optional event handler, created on first request, is told of single adds and removes and of
 * release.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.IntegerSet;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RandomAccess;
import beldetia.clustering.util.SimpleIntegerSet;
import beldetia.clustering.util.SimpleRAIterator;

import java.util.ConcurrentModificationException;

public class ArbitraryEntityGroup implements EntityGroup {
	private  EntityStore store=null;
	/**
	 * Holds store positions, not entity objects; get(i) follows whatever order idx.get(i) yields.
	 */
	private  IntegerSet idx=null;
	private Events.DefaultGroupEventHandler geh=null;

	/**
	 * Incremented before each add, addAll and remove, even when a remove finds nothing to take
	 * out.
	 */
	private int cc=0;
	private EntityProperties p=null;
	@Override
	public int getIndex() {
		return p.indexOfEntity();
	}
	
	public ArbitraryEntityGroup(EntityStore entityStore, EntityProperties properties) {
		this(entityStore, -1,-1, properties);
	}

	/**
	 * A negative initialCapacity selects the default-sized set, and initialIDXRange is then
	 * ignored.
	 */
	public ArbitraryEntityGroup(EntityStore entityStore,int initialCapacity,int initialIDXRange, EntityProperties properties) {
		if(initialCapacity>=0)
			idx=new SimpleIntegerSet(initialCapacity,initialIDXRange);
		else
			idx=new SimpleIntegerSet();
		this.store=entityStore;
		this.p=properties;
	}
	
	public ArbitraryEntityGroup(EntityStore entityStore,IntegerSet indexSet, EntityProperties properties) {
		// Sizes the new set from the source's size and maximum, then copies each element; the
		// source set itself is not kept.
		this(entityStore, indexSet.size(),indexSet.max(), properties);
		for(int i=0;i<indexSet.size();i++)
			idx.add(indexSet.get(i));
	}

	public RAIterator<Entity> iterator() {
		if(store==null) throw new UnsupportedOperationException();
		return new SimpleRAIterator<Entity>(this);
		
	}

	public int size() {
		if(store==null) throw new UnsupportedOperationException();
		return idx.size();
	}

	public Entity get(int i) {
		if(store==null) throw new UnsupportedOperationException();
		// i is a position within this group, not a store index; if idx.get(1) is 7, get(1) returns
		// store.getEntity(7).
		return store.getEntity(idx.get(i));
	}

	public void add(Entity e) {
		if(store==null) throw new UnsupportedOperationException();
		cc++;
		idx.add(store.indexOf(e));
		// The handler is notified only after the set has changed.
		if(geh!=null) geh.entityAddedOrRemoved(this,e,true);
	}
	
	public void addAll() {
		if(store==null) throw new UnsupportedOperationException();
		// The bulk add fires no per-entity events and is refused once an event handler exists.
		if(geh!=null) throw new ConcurrentModificationException();
		cc++;
		// Covers every store position from 0 to store.size()-1.
		idx.addInterval(0, store.size()-1);
	}



	public boolean remove(Entity e) {
		if(store==null) throw new UnsupportedOperationException();
		cc++;
		boolean ret=idx.remove(store.indexOf(e));
		// The handler is notified even when ret is false and nothing was removed.
		if(geh!=null) geh.entityAddedOrRemoved(this,e,false);
		return ret;
	}

	public boolean contains(Entity e) {
		if(store==null) throw new UnsupportedOperationException();
		return idx.contains(store.indexOf(e));
	}

	@Override
	public IntPropertyGroup getIntPropertyGroup(int iPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public DoublePropertyGroup getDoublePropertyGroup(int dPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public BitSetPropertyGroup getBitSetPropertyGroup(int bPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ObjectPropertyGroup getObjectPropertyGroup(int oPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}


	/**
	 * The handler is told of the release and released before the fields are nulled; a second call
	 * throws because store is already null.
	 */
	public void releaseEntityGroup() {
		if (store==null) throw new UnsupportedOperationException(); 
		if (geh!=null) {
			geh.entityGroupReleased(this);
			geh.releaseHandler();
		}
		store=null;
		idx=null;
		geh=null;		
	}

	public Events.GroupEventHandler getEventHandler() {
		if(store==null) throw new UnsupportedOperationException();

		// Created on the first call and reused afterwards, which from then on blocks addAll.
		if(geh==null) geh=new Events.DefaultGroupEventHandler(this);
		return geh;
	}
	
	public EntityProperties properties(){
		return p;
	}

	@Override
	public boolean isReleased() {
		return store==null;
	}

	@Override
	public String toString() {
		return toString(this);
	}
	
	public static String toString(EntityGroup group) {
		// The capacity is only a hint, 50 characters plus 5 per member.
		StringBuffer b=new StringBuffer(50+5*group.size());
		b.append(group.getClass().getName()+" size: "+group.size()+" items:");
		// Works for any EntityGroup and lists each member's getIndex, comma-separated after a
		// single leading space.
		if(group.isGetSupported()) {
			for(int i=0;i<group.size();i++) {
				if(i==0) {
					b.append(" ");
				}else {
					b.append(",");
				}
				b.append(group.get(i).getIndex());
			}
		}else {
			b.append("<get not supported>");
		}
		return b.toString();
	}
	
	public static RAIterator<Entity> iterator(EntityGroup group){
		return new SimpleRAIterator<Entity>(group);
	}

	@Override
	public int getCC() {
		if(store==null) throw new UnsupportedOperationException();
		return cc;
	}

	/**
	 * Yields an iterator over nothing, whose getCC follows the given group's counter.
	 */
	public static RAIterator<Entity> emptyRAIterator (final EntityGroup group, final boolean getSupported){
		return new SimpleRAIterator<Entity>(new RandomAccess<Entity>() {
			@Override
			public int size() {
				return 0;
			}
			@Override
			public Entity get(int i) {
				throw new IndexOutOfBoundsException();
			}
			@Override
			public int getCC() {
				return group.getCC();
			}
			@Override
			public int indexOf(Entity e) {
				return SimpleRAIterator.naiveIndexOf(this,e);
			}
			@Override
			public boolean isGetSupported() {
				return getSupported;
			}
		});
	}
	
	@Override
	public int indexOf(Entity e) {
		// Linear search through the members by position.
		return SimpleRAIterator.naiveIndexOf(this,e);
	}
	
	@Override
	public boolean isGetSupported() {
		return true;
	}
	
	public boolean isHierarchic() {
		return false;
	}

	public HierarchicEntityGroup getHierarchic() {
		return null;
	}
}
