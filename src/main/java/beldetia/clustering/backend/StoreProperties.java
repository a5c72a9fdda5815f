package beldetia.clustering.backend;

import java.util.Iterator;
import java.util.Vector;

public interface StoreProperties extends Iterable<EPropDesc> {

    /**
     * Adds a property for flat storage.
     */
    public EPropDesc addProperty(PropertyTypes type, String name, int bsbits);

    /**
     * Adds multiple properties at once for flat storage.
     */
    public EPropDesc[] addProperties(PropertyTypes type, String names[], int[] bsbits);

    /**
     * Returns one of the added properties using its string name.
     */
    public EPropDesc getProperty(String name);

    /**
     * Returns the number of properties.
     */
    public int getPropertyCount(PropertyTypes type);

    /**
     * Returns one of the added properties using its index.
     */
    public EPropDesc getProperty(PropertyTypes type, int index);

    /**
     * Returns one of the added properties using its string name, adds one if not found.
     */
    public EPropDesc getOrAddProperty(PropertyTypes type, String name, int bsbits);

    public Vector<EPropDesc> getProperties();

    public Vector<EPropDesc> getProperties(PropertyTypes type);

    public Iterator<EPropDesc> iterator(PropertyTypes type);

}
