/*
 * Wraps an EntityStore's typed property tables (bitset, double, int, object and string) behind
 * four small classes: a property descriptor, a store-level handler, a per-entity value and a
 * per-entity handler. A property is identified only by its store, type and per-type index.
 * Descriptors and values are created on demand and hold no copy of names or data. The store
 * handler adds, looks up and lists properties. The entity handler turns a descriptor, name or
 * (type, index) pair into a value object that reads and writes through the entity's
 * flatProperties(). Both iterators snapshot a store counter and throw
 * ConcurrentModificationException once it changes.
 */
package beldetia.clustering.backend;

import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyHandler {
    // =========== (public classes, interfaces)  ===========
    public static class DefaultEntityPropertyDescriptor implements EPropDesc {
        EntityStore store;
        PropertyTypes type;
        int propIndex;

        @Override
        public boolean equals(Object obj) {
            // Stores are compared by reference and classes must match exactly, so a subclass
            // instance is never equal to a plain descriptor.
            if (obj == this) {
                return true;
            } else if (obj == null || !(obj.getClass() == this.getClass())) {
                return false;
            } else {
                DefaultEntityPropertyDescriptor objc = (DefaultEntityPropertyDescriptor)obj;
                if ((this.store != objc.store) || (this.type != objc.type) || (this.propIndex != objc.propIndex))
                    return false;
                else
                    return true;
            } // else
        } // equals

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, keeping the two consistent; e.g. index 2,
            // ordinal 1 and a store hash of 0 give 2*17+1=35, then 35*13+0=455, and the final XOR
            // with 0 leaves 455; large values simply wrap on int overflow.
            int hash = propIndex;
            hash = hash*17+type.ordinal();
            hash = hash*13+store.hashCode();
            hash ^= store.hashCode();
            return hash;
        }

        /**
         * Only null arguments and negative indices are rejected; an index beyond the store's
         * property count is not checked here and surfaces later in the store calls.
         */
        public DefaultEntityPropertyDescriptor(EntityStore store, PropertyTypes type, int propindex) {
            if (store == null) throw new UnsupportedOperationException();
            if (type == null) throw new UnsupportedOperationException();
            if (propindex < 0) throw new UnsupportedOperationException("propindex="+propindex);
            this.store = store;
            this.type = type;
            this.propIndex = propindex;
        }

        @Override
        public PropertyTypes getType() {
            return type;
        }

        @Override
        public String getName() {
            String propName = null;
            // Each type has its own name table in the store, so the same index means a different
            // property under each type.
            switch(type) {
                case BITSETPROP:
                    propName = store.getBitSetPropertyName(propIndex);
                    break;
                case DOUBLEPROP:
                    propName = store.getDoublePropertyName(propIndex);
                    break;
                case INTPROP:
                    propName = store.getIntPropertyName(propIndex);
                    break;
                case OBJECTPROP:
                    propName = store.getObjectPropertyName(propIndex);
                    break;
                case STRINGPROP:
                    propName = store.getStringPropertyName(propIndex);
                    break;
                default: throw new UnsupportedOperationException();
            } // switch type
            return propName;
        } // getName

        @Override
        public int getBitSetBitCount() {
            // Non-bitset types report -1 instead of throwing, which lets toString print every
            // descriptor the same way, e.g. "age [INTPROP@3,-1b;HASH=...]".
            if (type != PropertyTypes.BITSETPROP) return -1;
            return store.getBitSetPropertyBitCount(propIndex);
        }

        @Override
        public int getPropertyIndex() {
            return propIndex;
        }

        @Override
        public String toString() {
            return getName()+" ["+getType()+"@"+getPropertyIndex()+","+getBitSetBitCount()+"b;HASH="+this.hashCode()+"]";
        }
    } // class DefaultEntityPropertyDescriptor

    /**
     * Keeps only the store reference; every descriptor it returns is a fresh object, so callers
     * must compare them with equals, not ==.
     */
    public static class DefaultEntityStorePropertyHandler implements StoreProperties {
        /**
         * The logger is keyed to the StoreProperties interface, so trace output appears under that
         * category rather than this class.
         */
        Log log = LogFactory.getLog(StoreProperties.class);

        EntityStore store;

        public DefaultEntityStorePropertyHandler(EntityStore store) {
            this.store = store;
        }

        /** Batch property addition
         * @param type Property type (all added properties will be the same type)
         * @param names Names of the props. to be added
         * @param bitCounts In case of BITSETPROP properties a bitcount array element
         *        must match the property. Otherwise the parameter is ignored and
         *        can be null.
         * @return The array of the added properties' PropertyDescriptors.
         */
        @Override
        public EPropDesc[] addProperties(PropertyTypes type, String[] names, int[] bitCounts) {
            // The trace guard avoids building the U.sel strings for names and bit counts when
            // tracing is off.
            if (log.isTraceEnabled())
                log.trace("addProperties: "+type+" "+U.sel(names)+" "+U.sel(bitCounts));
            // Each store add method returns the new per-type indices, one per name in input order;
            // bitCounts is forwarded only for BITSETPROP, which is why it may be null for the
            // other types.
            int idx[] = null;
            switch(type) {
                case BITSETPROP:
                    idx = store.addBitSetProperties(names, bitCounts);
                    break;
                case DOUBLEPROP:
                    idx = store.addDoubleProperties(names);
                    break;
                case INTPROP:
                    idx = store.addIntProperties(names);
                    break;
                case OBJECTPROP:
                    idx = store.addObjectProperties(names);
                    break;
                case STRINGPROP:
                    idx = store.addStringProperties(names);
                    break;
                default: throw new UnsupportedOperationException();
            } // switch type
            // Descriptor i wraps idx[i], so the result lines up with the names array.
            EPropDesc ret[] = new EPropDesc[idx.length];
            for (int i=0; i<ret.length; ++i) {
                    ret[i] = new DefaultEntityPropertyDescriptor(store, type, idx[i]);
            }
            return ret;
        } // addProperties

        /** Creates a new property of the specified type for further use.<br><br>
         *
         * @return Newly added property
         */
        @Override
        public EPropDesc addProperty(PropertyTypes type, String name, int bitSetBits) {
            // The single bitSetBits value is wrapped like the name; for non-bitset types
            // addProperties never forwards it, so any number works there.
            return this.addProperties(type, new String[] {name},
                    new int[] {bitSetBits})[0];
        } // addProperty

        /** Returns the store's internal property descriptor if the property exists in
         * the store, null otherwise.
         *
         * @param name Property name
         *
         * @return The corresponding descriptor
         */
        @Override
        public EPropDesc getProperty(String name) {
            // A null type from the store marks an unknown name; the index is read first but used
            // only when the type is non-null.
            PropertyTypes t = store.getPropertyType(name);
            int pi = store.getPropertyIndex(name);
            if (t == null)
                return null;
            else
                return new DefaultEntityPropertyDescriptor(store, t, pi);
        } // getProperty

        /** Returns all the properties held inside the store as a vector.
         *
         * @return all the properties held inside the store as a vector
         */
        @Override
        public Vector<EPropDesc> getProperties() {
            return getProperties(null);
        } // getProperties

        /** Returns all the properties held inside the store of the specified type
         * as a vector. Giving null means all types.
         *
         * @return the properties of the given type held inside the store as a vector
         */
        @Override
        public Vector<EPropDesc> getProperties(PropertyTypes type) {
            // Descriptors are appended in the fixed order bitset, double, int, object, string,
            // each from index 0 up to its count; e.g. two bitset and one int property give
            // [BITSET@0, BITSET@1, INT@0]. A null type selects every block.
            Vector<EPropDesc> ret = new Vector<EPropDesc>();
            if (type == PropertyTypes.BITSETPROP || type == null)
                for (int i=0; i<store.getBitSetPropertyCount(); ++i) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.BITSETPROP, i);
                    ret.add(d);
                }
            if (type == PropertyTypes.DOUBLEPROP || type == null)
                for (int i=0; i<store.getDoublePropertyCount(); ++i) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.DOUBLEPROP, i);
                    ret.add(d);
                }
            if (type == PropertyTypes.INTPROP || type == null)
                for (int i=0; i<store.getIntPropertyCount(); ++i) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.INTPROP, i);
                    ret.add(d);
                }
            if (type == PropertyTypes.OBJECTPROP || type == null)
                for (int i=0; i<store.getObjectPropertyCount(); ++i) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.OBJECTPROP, i);
                    ret.add(d);
                }
            if (type == PropertyTypes.STRINGPROP || type == null)
                for (int i=0; i<store.getStringPropertyCount(); ++i) {
                    EPropDesc d = new DefaultEntityPropertyDescriptor(store, PropertyTypes.STRINGPROP, i);
                    ret.add(d);
                }
            return ret;
        } // getProperties

        /** An iterator over typed (BITSET, DOUBLE,INT,OBJECT,etc.) property descriptors.
         *
         * @param type The only type to be iterated. Giving null means all types.
         */
        @Override
        public Iterator<EPropDesc> iterator(final PropertyTypes type) {
            // Produces descriptors lazily and snapshots store.getSSCC() at creation, so any change
            // to that counter makes later calls throw.
            return new Iterator<EPropDesc>() {
                int expectedCC = store.getSSCC();
                // A null type means all types; the first hasNext then starts at the first enum
                // constant.
                PropertyTypes currentType = type;
                int currentIndex = 0;
                EPropDesc nextDesc = null;

                private void checkCC() {
                    if (expectedCC != store.getSSCC()) throw new ConcurrentModificationException();
                }

                @Override
                public boolean hasNext() {
                    checkCC();
                    // nextDesc is a one-element lookahead: repeated hasNext calls return the same
                    // pending descriptor until next consumes it.
                    if (nextDesc == null) {
                        if (currentType == null) {
                            currentType = PropertyTypes.values()[0];
                            currentIndex = 0;
                        }
                        // Skips types whose properties are exhausted, moving on in enum ordinal
                        // order; e.g. with no bitset but two double properties, the first hasNext
                        // passes over the bitset type and yields the double at index 0.
                        while (currentIndex >= getPropertyCount(currentType)) {
                            // With a fixed type the walk never moves to another type, so
                            // exhausting that one ends iteration; with all types it ends after the
                            // last enum constant.
                            if (currentType.ordinal() >= PropertyTypes.values().length-1 || type != null)
                                // this is the last desc
                                return nextDesc != null;
                            currentType = PropertyTypes.values()[currentType.ordinal()+1];
                            currentIndex = 0;
                        }
                        // now at the position of the next desc in domain
                        nextDesc = getProperty(currentType, currentIndex);
                        ++currentIndex;
                    }
                    return nextDesc != null;
                } // hasNext

                @Override
                public EPropDesc next() {
                    checkCC();
                    // next delegates to hasNext to fill the lookahead, then clears it so the
                    // following call advances.
                    if (!hasNext()) return null;
                    EPropDesc ret = nextDesc;
                    nextDesc = null;
                    return ret;
                }

                @Override
                public void remove() {
                    // The counter is checked first, so a concurrent change is reported ahead of
                    // the unsupported-operation error.
                    checkCC();
                    throw new UnsupportedOperationException("Not supported yet.");
                }

            }; // new Iterator
        } // iterator

        @Override
        public Iterator<EPropDesc> iterator() {
            return iterator(null);
        } // iterator(null)

        @Override
        public int getPropertyCount(PropertyTypes type) {
            // A null type makes the enum switch throw NullPointerException; a type with no case
            // here falls through to UnsupportedOperationException.
            switch(type) {
                case BITSETPROP: return store.getBitSetPropertyCount();
                case DOUBLEPROP: return store.getDoublePropertyCount();
                case INTPROP: return store.getIntPropertyCount();
                case OBJECTPROP: return store.getObjectPropertyCount();
                case STRINGPROP: return store.getStringPropertyCount();
            } // switch type
            throw new UnsupportedOperationException();
        } // getPropertyCount

        @Override
        public EPropDesc getProperty(PropertyTypes type, int index) {
            // Builds a descriptor without checking the index against the store's count; only
            // negative indices are rejected, by the constructor.
            return new DefaultEntityPropertyDescriptor(store, type, index);
        }

        /** Get property if exists, otherwise creates a property of the specified
         * type and returns its descriptor.
         */
        @Override
        public EPropDesc getOrAddProperty(PropertyTypes type, String name, int bitSetBits) {
            // An index of -1 means the name is unknown, so a new property is created; a name
            // already registered under another type makes the call throw instead of returning a
            // mismatched descriptor.
            int idx = store.getPropertyIndex(name);
            if (idx == -1) {
                return addProperty(type, name, bitSetBits);
            } else {
                PropertyTypes t = store.getPropertyType(name);
                if (t != type) throw new UnsupportedOperationException();
                return getProperty(name);
            } // else
        }

    } // class DefaultEntityStorePropertyHandler

    /**
     * A view of one property on one entity: it holds no value of its own, and every read and write
     * goes through entity.flatProperties() for that type and index.
     */
    public static class DefaultEntityPropertyValue implements EPropValue {
        Entity entity;
        PropertyTypes type;
        int propIndex;

        public DefaultEntityPropertyValue(Entity entity, PropertyTypes type, int propindex) {
            this.entity = entity;
            this.type = type;
            this.propIndex = propindex;
            // The check runs after the fields are assigned and throws IndexOutOfBoundsException,
            // unlike the descriptor constructor; a null type is not checked here and fails later
            // in the switches.
            if (propIndex < 0) throw new IndexOutOfBoundsException("Property index "+propindex);
        }

        @Override
        public Object getValue() {
            // Primitive doubles and ints are boxed into Double and Integer; bitset, object and
            // string values are returned as the store hands them back.
            switch(type) {
                    case BITSETPROP:
                        return entity.flatProperties().getBitSetProperty(propIndex);
                    case DOUBLEPROP:
                        return new Double(entity.flatProperties().getDoubleProperty(propIndex));
                    case INTPROP:
                        return new Integer(entity.flatProperties().getIntProperty(propIndex));
                    case OBJECTPROP:
                        return entity.flatProperties().getObjectProperty(propIndex);
                    case STRINGPROP:
                        return entity.flatProperties().getStringProperty(propIndex);
                    default: throw new UnsupportedOperationException();
            }
        }

        @Override
        public void setValue(Object value) {
            // The value is cast to the type's Java class, so a wrong runtime type throws
            // ClassCastException, and null for a double or int property throws
            // NullPointerException when unboxed.
            switch(type) {
                    case BITSETPROP:
                        entity.flatProperties().setBitSetProperty(propIndex, (BitSet)value);
                        break;
                    case DOUBLEPROP:
                        entity.flatProperties().setDoubleProperty(propIndex, (Double)value);
                        break;
                    case INTPROP:
                        entity.flatProperties().setIntProperty(propIndex, (Integer)value);
                        break;
                    case OBJECTPROP:
                        entity.flatProperties().setObjectProperty(propIndex, value);
                        break;
                    case STRINGPROP:
                        entity.flatProperties().setStringProperty(propIndex, (String)value);
                        break;
                    default: throw new UnsupportedOperationException();
            }
        }

        @Override
        public int getIntValue() {
            // The typed accessors never convert between types; any mismatch with the bound type
            // throws UnsupportedOperationException.
            if (type != PropertyTypes.INTPROP) throw new UnsupportedOperationException();
            return entity.flatProperties().getIntProperty(propIndex);
        }

        @Override
        public void setIntValue(int intValue) {
            if (type != PropertyTypes.INTPROP) throw new UnsupportedOperationException();
            entity.flatProperties().setIntProperty(propIndex, intValue);
        }

        @Override
        public double getDoubleValue() {
            if (type != PropertyTypes.DOUBLEPROP) throw new UnsupportedOperationException();
            return entity.flatProperties().getDoubleProperty(propIndex);
        }

        @Override
        public void setDoubleValue(double doubleValue) {
            if (type != PropertyTypes.DOUBLEPROP) throw new UnsupportedOperationException();
            entity.flatProperties().setDoubleProperty(propIndex, doubleValue);
        }

        @Override
        public String getStringValue() {
            if (type != PropertyTypes.STRINGPROP) throw new UnsupportedOperationException();
            return entity.flatProperties().getStringProperty(propIndex);
        }

        @Override
        public void setStringValue(String stringValue) {
            if (type != PropertyTypes.STRINGPROP) throw new UnsupportedOperationException();
            entity.flatProperties().setStringProperty(propIndex, stringValue);
        }

        @Override
        public BitSet getBitSetValue() {
            if (type != PropertyTypes.BITSETPROP) throw new UnsupportedOperationException();
            return entity.flatProperties().getBitSetProperty(propIndex);
        }

        /**
         * This overload fills the caller's BitSet instead of returning one.
         */
        @Override
        public void getBitSetValue(BitSet bits) {
            if (type != PropertyTypes.BITSETPROP) throw new UnsupportedOperationException();
            entity.flatProperties().getBitSetProperty(propIndex, bits);
        }

        @Override
        public boolean isBitSet(int bitIndex) {
            if (type != PropertyTypes.BITSETPROP) throw new UnsupportedOperationException();
            return entity.flatProperties().isBitSet(propIndex, bitIndex);
        }

        @Override
        public void setBitSetValue(BitSet bits) {
            if (type != PropertyTypes.BITSETPROP) throw new UnsupportedOperationException();
            entity.flatProperties().setBitSetProperty(propIndex, bits);
        }

        @Override
        public PropertyTypes getType() {
            return type;
        }

        @Override
        public String getName() {
            // Names are resolved through the entity's store on each call, like the descriptor's
            // getName.
            switch(type) {
                case BITSETPROP:
                    return entity.getStore().getBitSetPropertyName(propIndex);
                case DOUBLEPROP:
                    return entity.getStore().getDoublePropertyName(propIndex);
                case INTPROP:
                    return entity.getStore().getIntPropertyName(propIndex);
                case OBJECTPROP:
                    return entity.getStore().getObjectPropertyName(propIndex);
                case STRINGPROP:
                    return entity.getStore().getStringPropertyName(propIndex);
                default: throw new UnsupportedOperationException();
            } // switch type
        }

        @Override
        public int getBitSetBitCount() {
            if (type != PropertyTypes.BITSETPROP) return -1;
            return entity.getStore().getBitSetPropertyBitCount(propIndex);
        }

        @Override
        public int getPropertyIndex() {
            return propIndex;
        }
    } // class DefaultEntityPropertyValue

    /**
     * Creates value objects for a single entity on every request, with no caching.
     */
    public static class DefaultEntityPropertyHandler implements EntityProperties {
        private final Entity entity;

        public DefaultEntityPropertyHandler(Entity entity) {
            this.entity = entity;
        } // DefaultEntityPropertyHandler ct.

        @Override
        public EPropValue getProperty(EPropDesc prop) {
            return new DefaultEntityPropertyValue(this.entity, prop.getType(), prop.getPropertyIndex());
        } // getProperty

        @Override
        public EPropValue getProperty(String propname) {
            // When the name is unknown the store reports index -1 (the convention getOrAddProperty
            // relies on), so the value constructor throws IndexOutOfBoundsException.
            PropertyTypes t = entity.getStore().getPropertyType(propname);
            int idx = entity.getStore().getPropertyIndex(propname);
            return new DefaultEntityPropertyValue(entity, t, idx);
        } // getProperty

        @Override
        public EPropValue getProperty(PropertyTypes type, int propindex) {
            return new DefaultEntityPropertyValue(entity, type, propindex);
        } // getProperty

        @Override
        public Iterator<EPropValue> iterator() {
            // Pairs the store's descriptor iterator with this entity: each descriptor becomes a
            // value of this entity. The entity's getCC() counter is snapshotted here, while the
            // inner descriptor iterator also checks its own getSSCC() counter.
            return new Iterator<EPropValue>() {
                int expectedCC = entity.getStore().getCC();
                Iterator<EPropDesc> descIterator = entity.getStore().properties().iterator();

                private void checkCC() {
                    if (entity.getStore().getCC() != expectedCC) throw new ConcurrentModificationException();
                }

                @Override
                public boolean hasNext() {
                    checkCC();
                    return descIterator.hasNext();
                }

                @Override
                public EPropValue next() {
                    checkCC();
                    // The value is obtained through entity.properties() rather than this handler,
                    // so it comes from whatever handler the entity exposes.
                    return entity.properties().getProperty(descIterator.next());
                }

                @Override
                public void remove() {
                    checkCC();
                    throw new UnsupportedOperationException("Not supported yet.");
                }

            };
        } // iterator

        @Override
        public StoreProperties getMetaProperties() {
            return entity.getStore().properties();
        }

        @Override
        public int indexOfEntity() {
            return entity.getIndex();
        }
    } // class DefaultEntityPropertyHandler

} // class PropertyHandler
