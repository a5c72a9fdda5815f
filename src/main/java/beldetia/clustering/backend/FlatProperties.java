package beldetia.clustering.backend;

import java.util.BitSet;

/**
 * An interface to get and set properties by their int id.
 * 
 */
public interface FlatProperties {

    /**
     * Set a string property.
     * 
     * @param pid
     *            The id of the property
     * @param value
     *            The property to be written.
     */
    void setStringProperty(int pid, String value);

    /**
     * Retrieve the property as a String.
     * 
     * @param pid
     *            The int id of the property.
     * @return The property as a String.
     */
    String getStringProperty(int pid);

    void appendStringProperty(int pid, StringBuffer sb);

    void setDoubleProperty(int pid, double value);

    double getDoubleProperty(int pid);

    void setIntProperty(int pid, int value);

    int getIntProperty(int pid);

    /**
     * Returns the property as an object.
     */
    Object getObjectProperty(int pid);

    void setObjectProperty(int pid, Object value);

    void setBitSetProperty(int pid, BitSet bs);

    BitSet getBitSetProperty(int pid);

    void getBitSetProperty(int pid, BitSet bs);

    boolean isBitSet(int pid, int bit);

}
