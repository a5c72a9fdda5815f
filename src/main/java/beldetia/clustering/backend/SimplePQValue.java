/*
 * Pairs a property descriptor with a free-standing value that belongs to no entity, used to test
 * entity property values. Type, name, index and bit count come from the descriptor, while the
 * value is set through the typed setters or setValue. match compares this value with an EPropValue
 * of the same property. Only int, double and string values can be matched or read; object and
 * bitset matching and the bitset accessors throw UnsupportedOperationException.
 */
package beldetia.clustering.backend;

import java.util.BitSet;

public class SimplePQValue implements PQValue {

    /**
     * The descriptor is fixed at construction and must be non-null; the value starts as null until
     * a setter runs.
     */
    EPropDesc propDesc;
    Object value;

    public SimplePQValue(EPropDesc propDesc) {
        if (propDesc == null) {
            throw new NullPointerException("Property descriptor is null");
        }
        this.propDesc = propDesc;
    }

    /**
     * The compared value must belong to the same type and per-type index; anything else throws
     * instead of returning false.
     */
    @Override
    public boolean match(EPropValue v) {
        if (!(getType() == v.getType() &&
                getPropertyIndex() == v.getPropertyIndex())) {
            throw new UnsupportedOperationException();
        }

        switch (getType()) {
            case INTPROP:
            case DOUBLEPROP:
            case STRINGPROP:
                // Comparison uses the boxed value's equals, so an Integer never equals a Double
                // holding the same number, and Double.equals treats NaN as equal to NaN but 0.0 as
                // different from -0.0; a still-null value throws NullPointerException here.
                return value.equals(v.getValue());
            case OBJECTPROP:
            case BITSETPROP:
                throw new UnsupportedOperationException("Not supported yet");
            default:
                throw new UnsupportedOperationException("Consistency error");
        }
    }

    @Override
    public PropertyTypes getType() {
        return propDesc.getType();
    }

    @Override
    public String getName() {
        return propDesc.getName();
    }

    @Override
    public int getBitSetBitCount() {
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }
        return propDesc.getBitSetBitCount();
    }

    @Override
    public int getPropertyIndex() {
        return propDesc.getPropertyIndex();
    }

    @Override
    public BitSet getBitSetValue() {
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }

        // For bitset properties all value access ends in this exception, because no bitset value
        // is kept.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void getBitSetValue(BitSet bits) {
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getDoubleValue() {
        if (getType() != PropertyTypes.DOUBLEPROP) {
            throw new UnsupportedOperationException();
        }
        // The stored object is cast and unboxed, so a value of another class set through setValue
        // throws ClassCastException, and a null value throws NullPointerException.
        return (Double) value;
    }

    @Override
    public int getIntValue() {
        if (getType() != PropertyTypes.INTPROP) {
            throw new UnsupportedOperationException();
        }
        return (Integer) value;
    }

    @Override
    public String getStringValue() {
        if (getType() != PropertyTypes.STRINGPROP) {
            throw new UnsupportedOperationException();
        }
        return (String) value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean isBitSet(int bitIndex) {
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBitSetValue(BitSet bits) {
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDoubleValue(double doubleValue) {
        if (getType() != PropertyTypes.DOUBLEPROP) {
            throw new UnsupportedOperationException();
        }
        value = new Double(doubleValue);
    }

    @Override
    public void setIntValue(int intValue) {
        if (getType() != PropertyTypes.INTPROP) {
            throw new UnsupportedOperationException();
        }
        value = new Integer(intValue);
    }

    @Override
    public void setStringValue(String stringValue) {
        if (getType() != PropertyTypes.STRINGPROP) {
            throw new UnsupportedOperationException();
        }
        value = stringValue;
    }

    /**
     * Unlike the typed setters, setValue accepts any object without checking it against the
     * descriptor's type.
     */
    @Override
    public void setValue(Object newValue) {
        this.value = newValue;
    }
}
