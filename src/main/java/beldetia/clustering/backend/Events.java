package beldetia.clustering.backend;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Event handling code.
 * 
 */
public class Events {

    /**
     * Dispatches group change events to strong and weakly referenced
     * listeners.
     */
    public static class DefaultGroupEventHandler implements GroupEventHandler, EntityGroupChangeListener {
        private EntityGroup g = null;
        private Set<EntityGroupChangeListener> gcl = null;
        private Set<WeakReference<EntityGroupChangeListener>> wgcl = null;
        private ReferenceQueue<EntityGroupChangeListener> rq = null;

        public DefaultGroupEventHandler(EntityGroup g) {
            this.g = g;
        }

        /**
         * Release the handler. The internal reference to the group will be
         * released.
         */
        public void releaseHandler() {
            // After this, every other method throws, including removeAllGroupChangedListeners, so
            // listeners must be removed before releasing. Calling it again has no further effect.
            this.g = null;
        }

        /**
         * Checks that the handler is not released and drops the weak
         * references whose listeners were collected.
         */
        private void poll() {
            // Every public method calls poll() first, so once the handler is released each call,
            // including event dispatch, throws UnsupportedOperationException.
            if (g == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (rq != null) {
                WeakReference<EntityGroupChangeListener> r = null;
                // The garbage collector enqueues a weak reference on rq once its listener is
                // collected; removing it here keeps wgcl from growing with dead entries. Every
                // reference on rq came from getWeakReference, so the cast holds.
                while ((r = (WeakReference<EntityGroupChangeListener>) rq.poll()) != null) {
                    wgcl.remove(r);
                }
            }
        }

        public void addGroupChangedListener(EntityGroupChangeListener l) {
            poll();
            if (gcl == null) {
                gcl = new HashSet<EntityGroupChangeListener>();
            }
            gcl.add(l);
        }

        /**
         * Only the strong set is searched; a listener added through addWeakGroupChangedListener
         * has to be removed with removeWeakGroupChangedListener.
         */
        public boolean removeGroupChangedListener(EntityGroupChangeListener l) {
            poll();
            if (gcl == null) {
                return false;
            }
            return gcl.remove(l);
        }

        public void removeAllGroupChangedListeners() {
            poll();
            if (gcl != null) {
                gcl.clear();
            }
            // rq is kept, so references that are already enqueued are still drained by poll();
            // removing them from the emptied set does nothing.
            if (wgcl != null) {
                wgcl.clear();
            }
        }

        /**
         * The parameter g shadows the field; the group named in the event is forwarded, and the
         * field only marks whether the handler was released. Strong listeners are notified before
         * weak ones, and the order within each set is not defined.
         */
        public void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added) {
            poll();
            if (gcl != null) {
                // Listeners must not add or remove listeners on this handler from inside the
                // callback, because modifying a HashSet while iterating it throws
                // ConcurrentModificationException.
                for (EntityGroupChangeListener l : gcl) {
                    l.entityAddedOrRemoved(g, e, added);
                }
            }
            if (wgcl != null) {
                for (WeakReference<EntityGroupChangeListener> w : wgcl) {
                    EntityGroupChangeListener l = w.get();
                    // A reference can be cleared before it reaches the queue, so a null referent
                    // is skipped here rather than removed.
                    if (l == null) {
                        continue;
                    }
                    l.entityAddedOrRemoved(g, e, added);
                }
            }
        }

        public void entityGroupReleased(EntityGroup g) {
            poll();
            if (gcl != null) {
                for (EntityGroupChangeListener l : gcl) {
                    l.entityGroupReleased(g);
                }
            }
            if (wgcl != null) {
                for (WeakReference<EntityGroupChangeListener> w : wgcl) {
                    EntityGroupChangeListener l = w.get();
                    if (l == null) {
                        continue;
                    }
                    l.entityGroupReleased(g);
                }
            }
        }

        public void entityAddedOrRemoved(EntityGroup g, EntityGroup ear, boolean added) {
            poll();
            if (gcl != null) {
                for (EntityGroupChangeListener l : gcl) {
                    l.entityAddedOrRemoved(g, ear, added);
                }
            }
            if (wgcl != null) {
                for (WeakReference<EntityGroupChangeListener> w : wgcl) {
                    EntityGroupChangeListener l = w.get();
                    if (l == null) {
                        continue;
                    }
                    l.entityAddedOrRemoved(g, ear, added);
                }
            }
        }

        public void addWeakGroupChangedListener(WeakHandler<EntityGroupChangeListener> l) {
            poll();
            if (wgcl == null) {
                wgcl = new HashSet<WeakReference<EntityGroupChangeListener>>();
                // The queue is created only together with wgcl, so rq is null exactly when wgcl is
                // null. The removal method returns early in that case and never passes a null
                // queue to getWeakReference.
                rq = new ReferenceQueue<EntityGroupChangeListener>();
            }
            // The reference is built against rq so that poll() can drop it after the listener is
            // collected. The set ignores a reference that is already present, so adding the same
            // reference twice keeps one entry.
            WeakReference<EntityGroupChangeListener> w = l.getWeakReference(rq);
            wgcl.add(w);
        }

        public boolean removeWeakGroupChangedListener(WeakHandler<EntityGroupChangeListener> l) {
            poll();
            if (wgcl == null) {
                return false;
            }
            // The handler must return a reference equal to the one added, normally the same
            // instance, because WeakReference compares by identity; a new reference to the same
            // listener is not found and the call returns false.
            WeakReference<EntityGroupChangeListener> w = l.getWeakReference(rq);
            return wgcl.remove(w);
        }
    }

    public static interface EntityAddedListener {
        void entityAdded(EntityStore s, int eid);
    }

    public static interface PropertyAddedListener {
        void propertyAdded(EntityStore s, PropertyTypes type, int pid, String name);
    }

    public static interface PropertyChangedListener {
        void propertyChanged(EntityStore s, int eid, PropertyTypes type, int pid);
    }

    public static interface EntityRelocationListener {
        void entityRelocated(EntityStore s, int oldEid, int newEid);
    }

    /**
     * Keeps one lazily created set per listener type and forwards each event to every listener of
     * the matching type. All methods throw once the handler is released.
     */
    public static class DefaultStoreEventHandler implements StoreEventHandler, EntityAddedListener, PropertyAddedListener,
            PropertyChangedListener, EntityRelocationListener, ChangeCountListener {
        private EntityStore s;
        Set<EntityAddedListener> ea;
        Set<PropertyAddedListener> pa;
        Set<PropertyChangedListener> pc;
        Set<EntityRelocationListener> er;
        Set<ChangeCountListener> cc;

        public DefaultStoreEventHandler(EntityStore s) {
            this.s = s;
        }

        /**
         * Release the handler. The internal reference to the store will be
         * released.
         * 
         */
        public void releaseHandler() {
            // Registered listeners are kept, but every add, remove and dispatch call afterwards
            // throws UnsupportedOperationException.
            this.s = null;
        }

        public void addEntityAddedListener(EntityAddedListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (ea == null) {
                ea = new HashSet<EntityAddedListener>();
            }
            // Adding a listener that is already present has no effect, so it is notified once per
            // event and a single remove unregisters it.
            ea.add(l);
        }

        public void addPropertyAddedListener(PropertyAddedListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (pa == null) {
                pa = new HashSet<PropertyAddedListener>();
            }
            pa.add(l);
        }

        public void addPropertyChangedListener(PropertyChangedListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (pc == null) {
                pc = new HashSet<PropertyChangedListener>();
            }
            pc.add(l);
        }

        public void addChangeCountListener(ChangeCountListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (cc == null) {
                cc = new HashSet<ChangeCountListener>();
            }
            cc.add(l);
        }

        public boolean removeEntityAddedListener(EntityAddedListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (ea != null) {
                return ea.remove(l);
            }
            return false;
        }

        public boolean removePropertyAddedListener(PropertyAddedListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (pa != null) {
                return pa.remove(l);
            }
            return false;
        }

        public boolean removePropertyChangedListener(PropertyChangedListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (pc != null) {
                return pc.remove(l);
            }
            return false;
        }

        public void addEntityRelocationListener(EntityRelocationListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (er == null) {
                er = new HashSet<EntityRelocationListener>();
            }
            er.add(l);
        }

        public boolean removeEntityRelocationListener(EntityRelocationListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (er != null) {
                return er.remove(l);
            }
            return false;
        }

        public boolean removeChangeCountListener(ChangeCountListener l) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (cc != null) {
                return cc.remove(l);
            }
            return false;
        }

        /**
         * The sets are cleared but kept, so later adds reuse them.
         */
        public void removeAllListeners() {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (ea != null) {
                ea.clear();
            }
            if (pa != null) {
                pa.clear();
            }
            if (pc != null) {
                pc.clear();
            }
            if (cc != null) {
                cc.clear();
            }
            if (er != null) {
                er.clear();
            }
        }

        public void entityAdded(EntityStore s, int eid) {
            // The parameter s shadows the field, so the released check must use this.s. The other
            // dispatch methods name the store e and can test s directly.
            if (this.s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            // With no listeners registered the set may still be null, since sets are created
            // lazily by the first add.
            if (ea != null && ea.size() > 0) {
                for (EntityAddedListener l : ea) {
                    l.entityAdded(s, eid);
                }
            }
        }

        public void propertyAdded(EntityStore e, PropertyTypes type, int pid, String pname) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (pa != null && pa.size() > 0) {
                for (PropertyAddedListener l : pa) {
                    l.propertyAdded(e, type, pid, pname);
                }
            }
        }

        public void propertyChanged(EntityStore e, int eid, PropertyTypes type, int pid) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (pc != null && pc.size() > 0) {
                for (PropertyChangedListener l : pc) {
                    l.propertyChanged(e, eid, type, pid);
                }
            }
        }

        public void entityRelocated(EntityStore e, int oldEid, int newEid) {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (er != null && er.size() > 0) {
                for (EntityRelocationListener l : er) {
                    l.entityRelocated(e, oldEid, newEid);
                }
            }
        }

        public void storeStructureChanged() {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (cc != null && cc.size() > 0) {
                for (ChangeCountListener l : cc) {
                    l.storeStructureChanged();
                }
            }
        }

        public void storeChanged() {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (cc != null && cc.size() > 0) {
                for (ChangeCountListener l : cc) {
                    l.storeChanged();
                }
            }
        }

        public void changed() {
            if (s == null) {
                throw new UnsupportedOperationException("Object released");
            }
            if (cc != null && cc.size() > 0) {
                for (ChangeCountListener l : cc) {
                    l.changed();
                }
            }
        }

    }

    public static interface EntityGroupChangeListener {
        void entityAddedOrRemoved(EntityGroup g, Entity e, boolean isAdded);

        void entityAddedOrRemoved(EntityGroup g, EntityGroup ear, boolean isAdded);

        void entityGroupReleased(EntityGroup g);
    }

    /**
     * An interface to notify listeners on changes to the store's data. See
     * {@link StoreEventHandler} for a way to register and remove these
     * listeners.
     * 
     */
    public static interface ChangeCountListener {
        /**
         * Called when the structure of the store changed.
         */
        void storeStructureChanged();

        /**
         * Called when the store changed.
         */
        void storeChanged();

        /**
         * Called when a change occurred.
         */
        void changed();
    }

    /**
     * An interface to register event listeners handled by an
     * {@link EntityGroup} object.
     * 
     */
    public static interface GroupEventHandler {
        /**
         * Add a listener on addEntity and removeEntity events referring to this
         * group.
         * 
         * @param l
         *            The listener object.
         */
        void addGroupChangedListener(EntityGroupChangeListener l);

        /**
         * Remove a previously added {@link EntityGroupChangeListener} object
         * from the list.
         * 
         * @param l
         *            The listener object.
         */
        boolean removeGroupChangedListener(EntityGroupChangeListener l);

        /**
         * Add a weak listener on entity added/removed/released events from
         * this group.
         * 
         * @param l
         *            A handler for the listener object that produces a weak
         *            reference to the actual listener object.
         */
        void addWeakGroupChangedListener(WeakHandler<EntityGroupChangeListener> l);

        /**
         * Remove a previously added weak listener from the list.
         * 
         * @param l
         *            A handler object that produces the same weak reference to
         *            the actual listener object that was added before.
         * @return True if an object was found, otherwise false.
         */
        boolean removeWeakGroupChangedListener(WeakHandler<EntityGroupChangeListener> l);

        /**
         * Remove all group changed listeners, both the strong and weak ones.
         */
        void removeAllGroupChangedListeners();
    }

    /**
     * Supplies the weak reference under which a listener is stored. It must return the same
     * reference for the same listener on every call, or removal fails.
     */
    public static interface WeakHandler<T> {
        WeakReference<T> getWeakReference(ReferenceQueue<T> rq);
    }

    /**
     * An interface to register listeners receiving entity related messages from
     * an EntityStore object.
     * 
     */
    public static interface StoreEventHandler {

        /**
         * Add a listener to receive addEntity messages.
         * 
         * @param l
         *            The listener object.
         */
        void addEntityAddedListener(EntityAddedListener l);

        /**
         * Add a listener to receive addProperty messages.
         * 
         * @param l
         *            The listener object.
         */
        void addPropertyAddedListener(PropertyAddedListener l);

        /**
         * Add a listener to receive propertyChanged messages.
         * 
         * @param l
         *            The listener object.
         */
        void addPropertyChangedListener(PropertyChangedListener l);

        /**
         * Add a listener to receive entity relocation messages.
         */
        void addEntityRelocationListener(EntityRelocationListener l);

        /**
         * Add a listener to receive store change messages.
         * 
         * @param l
         *            The listener object.
         */
        void addChangeCountListener(ChangeCountListener l);

        /**
         * Remove a previously added {@link EntityAddedListener} object from the
         * list.
         * 
         * @param l
         *            The listener object.
         */
        boolean removeEntityAddedListener(EntityAddedListener l);

        /**
         * Remove a previously added {@link PropertyAddedListener} from the
         * list.
         * 
         * @param l
         *            The listener object.
         */
        boolean removePropertyAddedListener(PropertyAddedListener l);

        /**
         * Remove a previously added {@link PropertyChangedListener} from the
         * list.
         * 
         * @param l
         *            The listener object.
         */
        boolean removePropertyChangedListener(PropertyChangedListener l);

        /**
         * Remove a previously added {@link EntityRelocationListener} from the
         * list.
         * 
         * @param l
         *            The listener object.
         */
        boolean removeEntityRelocationListener(EntityRelocationListener l);

        /**
         * Remove a previously added {@link ChangeCountListener} from the list.
         * 
         * @param l
         *            The listener object.
         */
        boolean removeChangeCountListener(ChangeCountListener l);

        /**
         * Remove all registered listeners.
         */
        void removeAllListeners();

    }

}
