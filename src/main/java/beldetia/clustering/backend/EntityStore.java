/*
 * Holds entities addressed by integer index and owns the property schema their values follow. The
 * schema is kept separately for five kinds (int, double, string, object, bit set): each kind has
 * its own names, count and name lookup, and properties are added per kind in batches of names. It
 * also gives an iterator over its entities, three counters and a store event handler.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.RAIterator;

public interface EntityStore<E extends Entity> extends Iterable<E> {

	//////////////////////////////////////////////
	/////////// entities related part ////////////
	//////////////////////////////////////////////
	void clearEntities();
	int size();
	Entity getEntity(int index);
	int indexOf(Entity e);
	
	//////////////////////////////////////////////
	////////// statistical information ///////////
	//////////////////////////////////////////////
    int getSSCC();

    int getSCC();

    int getCC();
	
	//////////////////////////////////////////////
	///////////// access sub-objects /////////////
	//////////////////////////////////////////////
	public RAIterator<E> iterator();
    
	//////////////////////////////////////////////
	//////////// meta data handling //////////////
	//////////////////////////////////////////////
	
	int getPropertyIndex(String pname);
	int[] getPropertyIndex(String[] pname);
	/**
	 * Tells which of the five kinds a named property belongs to, since an index alone is only
	 * meaningful within one kind.
	 */
	PropertyTypes getPropertyType(String pname);
	
	String getIntPropertyName(int i);
	String[] getIntPropertyNames();
	String getDoublePropertyName(int i);
	String[] getDoublePropertyNames();
	String getStringPropertyName(int i);
	String[] getStringPropertyNames();
	String getObjectPropertyName(int i);
	String[] getObjectPropertyNames();
	String getBitSetPropertyName(int i);
	String[] getBitSetPropertyNames();
	
	int getIntPropertyCount();
	int getDoublePropertyCount();
        int getStringPropertyCount();
        int getObjectPropertyCount();
	int getBitSetPropertyCount();
	int getBitSetPropertyBitCount(int i);
	int[] getBitSetPropertyBitCounts();
	
	int[] addIntProperties(String[] pname);
	int[] addDoubleProperties(String[] pname);
	/**
	 * Unlike the other add methods, bit-set properties also take a bit size array alongside the
	 * names.
	 */
	int[] addBitSetProperties(String[] pname, int[] bitsize);
        int[] addStringProperties(String[] pname);
        int[] addObjectProperties(String[] pname);

        Events.StoreEventHandler getStoreEventHandler();
	
	StoreProperties properties();
	
}
