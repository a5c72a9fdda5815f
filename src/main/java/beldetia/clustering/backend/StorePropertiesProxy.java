/*
 * Declares a StoreProperties implementation whose constructor and every interface method throw
 * UnsupportedOperationException. As a result, no instance can be constructed and no operation
 * returns a value. The two documented fields describe a name prefix and a mapping between property
 * descriptors.
 */
package beldetia.clustering.backend;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class StorePropertiesProxy implements StoreProperties {

    /**
     * prefix string added to all property names
     */
    private String addedNamePrefix = null;

    /**
     * contains entity property mappings
     */
    Map<EPropDesc, EPropDesc> map = null;

    /**
     * Throws before any argument is stored, so constructing this class always fails.
     */
    public StorePropertiesProxy(EntityStore s, String addedNamePrefix) {
        throw new UnsupportedOperationException();
    }

    public EPropDesc[] addProperties(PropertyTypes type, String names[], int[] bsbits) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EPropDesc addProperty(PropertyTypes type, String name, int bsbits) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EPropDesc getProperty(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getPropertyCount(PropertyTypes type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EPropDesc getProperty(PropertyTypes type, int index) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Vector<EPropDesc> getProperties() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Vector<EPropDesc> getProperties(PropertyTypes type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Iterator<EPropDesc> iterator(PropertyTypes type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Iterator<EPropDesc> iterator() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Like every other operation here, lookup-or-add throws instead of consulting the map or the
     * prefix.
     */
    public EPropDesc getOrAddProperty(PropertyTypes type, String name, int bsbits) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
