/*
 * Builds and holds a fixed number of levels over an MRTree for a hierarchical clustering of
 * molecules. Level 0 stands for the imported molecules themselves. Each higher level is a named
 * tree-node group whose subtrees are the clusters at that level, added through addGroup. Molecules
 * enter through importMolecules, which hands each new tree node to DefaultPreprocessorDispatcher;
 * the dispatcher feeds every leaf-level Callback the payload its dectype asks for: the molecule, a
 * descriptor or a SMILES string. Decorator subclasses bind a named property in the leaves or
 * groups store when registered. Callbacks only see nodes imported after they are registered, and
 * notifyAllImportFinished signals the end of import to all of them.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.IteratorWithException;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.Filter;
import beldetia.clustering.util.IntStat;
import beldetia.clustering.util.RAIterator;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HC {

	Log log = LogFactory.getLog(HC.class);
	
    /**
     * Decides whether leaves are kept in the tree, whether leaf properties exist, and whether
     * level-1 groups are arbitrary or phantom in addGroup.
     */
    private final boolean storeLeaves;
    private int levelCount;
    private final MRTree tree;
    /**
     * Indexed by level number; slot 0 stays null because level 0 has no group, so level-group
     * lookups need a level of 1 or more.
     */
    private TreeNodeEntityGroup[] levels;

    private final static String LEVELNAMEPREFIX = "HC.LEVELGROUP.";
    
    
    /**
     * Checked by addDecorator, which refuses new callbacks with UnsupportedOperationException
     * while this is true.
     */
    boolean added = false;
    
    /**
     * Parallel to dectypes: entry i of one belongs with entry i of the other, and addDecorator
     * always inserts into both at the same position.
     */
    Vector<Callback> decorators;
    Vector<dectype> dectypes;
    
    /**
     * Sums the counts returned by every importMolecules call on this instance.
     */
    int importedCount = 0;

    private final ComparableDescriptor desc;
    
    /**
     * Selects which raw payload the dispatcher hands to a leaf-level callback; unspecified
     * callbacks get null.
     */
    enum dectype {
    	unspecified, rmolecule, rdescriptor, rsmiles,
    }    
    
    
	/**
	 * With a null descriptor, rdescriptor callbacks are still called but always receive null.
	 */
	public HC(boolean storeLeaves, int levelCount) {
		this(storeLeaves, levelCount, null);
	}
	
    @SuppressWarnings(value = "unchecked")
    public HC(boolean storeLeaves, int levelCount, ComparableDescriptor desc) {
    	if (log.isDebugEnabled()) log.debug("Construct. storeLeaves=" + storeLeaves + 
    		" levelCount=" + levelCount + " desc: " + desc);
        // At least two levels are needed: level 0 for raw molecules plus one group level.
        if (levelCount < 2) {
            throw new IndexOutOfBoundsException("Invalid level count " + levelCount);
        }
        this.storeLeaves = storeLeaves;
        this.levelCount = levelCount;
        tree = new MRTree(false, false, storeLeaves); // indexstroage*, verifyProps, storeLeaves
        decorators = new Vector<Callback>();
        dectypes = new Vector<dectype>();
        this.desc = desc;
        // 0 level group is raw molecule level
        levels = new TreeNodeEntityGroup[levelCount];
        levels[0] = null;
        // Each level group is looked up by name first and created empty only if absent; for
        // levelCount 3 the names are HC.LEVELGROUP.1 and HC.LEVELGROUP.2.
        for (int i=1; i<this.levelCount; ++i) {
            String n = LEVELNAMEPREFIX + i;
            levels[i] = (TreeNodeEntityGroup) tree.getGroup(n);
            if (levels[i] == null) {
                levels[i] = (TreeNodeEntityGroup) tree.select(MRTree.SELECT_EMPTY_TREENODE, true, n);
            }
        }
    }
    
    public int getLevelCount() {
        return levelCount;
    }
    
    /**
     * Grows the level array by one and copies existing groups; the new group is always created
     * fresh, without a name lookup. Example: levelCount 3 becomes 4, group HC.LEVELGROUP.3 is
     * created, and 3 is returned.
     */
    public int addLevel() {
        ++levelCount;
        TreeNodeEntityGroup[] newLevels = new TreeNodeEntityGroup[levelCount];
        System.arraycopy(levels, 0, newLevels, 0, levels.length );
        newLevels[levelCount - 1] = (TreeNodeEntityGroup) tree.select(
                MRTree.SELECT_EMPTY_TREENODE, true, LEVELNAMEPREFIX + (levelCount - 1));
        levels = newLevels;
        return levelCount - 1;
    }

        
    /**
     * Returns null when leaves are not stored, since the tree then keeps no leaf properties.
     */
    public StoreProperties getLeavesProperties() {
        if (!storeLeaves)
            return null;
        return tree.getLeavesProperties();
    }

    public StoreProperties getGroupsProperties() {
        return tree.getGroupsProperties();
    }

    
    
    public void setBatchSize(int bs) {
        tree.setBatchSize(bs);
    }
    
    @SuppressWarnings("unchecked")
    public MRTree getTree() {
        return tree;
    }

    
    boolean allImportFinishedCalled = false;
    /**
     * The flag is false on the first call and true on every later one, so callbacks receive
     * cleanupRequired true only from the second notification on.
     */
    public void notifyAllImportFinished() {
    	for (int i = 0; i < decorators.size(); i++) {
    		decorators.get(i).allImportFinished(allImportFinishedCalled);
    	}
    	allImportFinishedCalled = true;
    }

    
    /**
     * Creates a progress reporter only when the log is verbose, imports through the tree with the
     * dispatcher as preprocessor, and returns the number the tree reports as imported.
     */
    public int importMolecules(IteratorWithException<Molecule,IOException> input, VLog vlog) throws IOException {
    	if (log.isDebugEnabled()) log.debug("importMolecules() from " + input.toString());
    	StoreIO.AddMoleculeNode verbosecb = null;            
        if ((vlog != null) && vlog.isVerboseEnabled()) {
             verbosecb = new DefaultVerboseCallbackImpl(vlog);
        }

    	MRTree.Preprocessor<Molecule> pproc = new DefaultPreprocessorDispatcher();
        int sc = tree.importStructures(input, false, pproc, verbosecb);
        if (log.isTraceEnabled()) log.trace("Import finished, imported " + sc);
        if ((vlog != null) && vlog.isVerboseEnabled()) 
            vlog.verbose("Imported " + sc + " structures");
        importedCount += sc;
        return sc;
    }    
    

    /**
     * Invoked for each new node during import. It walks callbacks in registration order and skips
     * any whose hierarchy position is not 0. The descriptor and SMILES string are computed at most
     * once per molecule and shared by all callbacks that ask for them.
     */
    class DefaultPreprocessorDispatcher implements MRTree.Preprocessor<Molecule> {

    	Log log = LogFactory.getLog(DefaultPreprocessorDispatcher.class);
    	
		@Override
		public void processNewNode(MRTree tree, Entity node, Entity rawnode,
				Molecule raw) {
			if (log.isTraceEnabled()) log.trace("processNewNode() node: " + node + " rawmol size: " + raw.getAtomCount());
			Object cd = null;
			String rsmi = null;
			boolean cdcalc = false;
			for (int i = 0; i < decorators.size(); i++) {
				Callback ci = decorators.get(i);
				
				// only leaf level decorators receive raw data
				if (ci.getHierarchyPosition() != 0) continue;
				dectype dti = dectypes.get(i);
				
				if (dti == dectype.rmolecule) {
					ci.processNewLeaf(node, rawnode, raw);
				} else if (dti == dectype.rdescriptor) {
					
					// cdcalc, not a null check on cd, marks the descriptor as computed, so a null
					// result is not recomputed for the next rdescriptor callback.
					if (desc != null && !cdcalc) {
						cdcalc = true;
						cd = desc.constructDescriptor(raw);
					}
						
					ci.processNewLeaf(node, rawnode, cd);
				} else if (dti == dectype.rsmiles) {
					if (rsmi == null) {
						 // TODO: set smiles params (like stereo info)
						rsmi = raw.toFormat("smiles:u"); 
						if (log.isTraceEnabled()) log.trace("Create smiles: " + rsmi);
						// An empty unique SMILES for a molecule that has atoms is logged, and the
						// string is rebuilt with the "smiles:u+H" format instead.
						if (rsmi.length() == 0 && raw.getAtomCount() != 0) {
							if (log.isErrorEnabled()) {
								// An exception while building the error message is caught and
								// logged, so it does not interrupt the import.
								try {
									log.error("Empty uniqe smiles for " + raw.toFormat("smiles"));
								} catch(Exception e) {
									log.error("Error printing errorneus smiles", e);
								}
							} 
							rsmi = raw.toFormat("smiles:u+H");
						}
					}
					ci.processNewLeaf(node, rawnode, rsmi);
				} else {
					ci.processNewLeaf(node, rawnode, null);
				}
			}
		}    	
    }
    
    /**
     * Reports import progress to the verbose log; addNode throws UnsupportedOperationException, so
     * only importFinished does any work.
     */
    class DefaultVerboseCallbackImpl implements StoreIO.AddMoleculeNode {

         long startTime;
         long lastTime;
         VLog vlog;

         public DefaultVerboseCallbackImpl(VLog vlog) {
              super();
              startTime = System.currentTimeMillis();
              lastTime = startTime;
              this.vlog = vlog;
         }

         @Override
         public void addNode(Molecule m, StoreIO io) {
              throw new UnsupportedOperationException();
         }

         @Override
         public void importFinished(StoreIO io) {
              if (vlog == null || !vlog.isVerboseEnabled()) {
                  return;
              }
              // The first time is measured from construction, the second from the previous report.
              // Example: reports at 5000 ms and 8000 ms after start show 8000 total and 3000 since
              // last.
              long time = System.currentTimeMillis();
              StringBuffer b = new StringBuffer();
              b.append("Leaves: ");
              b.append(tree.getLeavesCount());
              // Starts at 1 because levels[0] is null; each entry prints the subtree count, then
              // the group size.
              for (int i = 1; i < levels.length; i++) {
                   b.append(" Level ");
                   b.append(i);
                   b.append(": ");
                   b.append(levels[i].getSubtreeCount());
                   b.append(" / ");
                   b.append(levels[i].size());
                   b.append(" ");
              }
              b.append(TextUtils.formatTimeSMMM(time - startTime));
              b.append(" s / ");
              b.append(TextUtils.formatTimeSMMM(time - lastTime));
              b.append(" s");
              vlog.verbose(b.toString());
              // Per-level cluster size statistics are only produced at the more detailed
              // verbosity.
              if (vlog.isVVerboseEnabled()) {
                   for (int i = 1; i < levels.length; i++) {
                        IntStat is = levels[i].getSubtreeSizeStat(true);
                        vlog.vverbose("Cluster size statistics at level " + i + ":");
                        vlog.vverbose(is.toString());
                   }
              }
              lastTime = time;
         }

    }

    /**
     * Registers a callback that receives each leaf's unique SMILES string.
     */
    public void addRSDecorator(Callback<String> d) {
    	addDecorator(d, dectype.rsmiles);
    }
    
    public void addRMDecorator(Callback<Molecule> d) {
    	addDecorator(d, dectype.rmolecule);
    }

    /**
     * Inserts at the front, so this callback runs before every earlier-registered one during
     * dispatch.
     */
    public void addFirstRMDecorator(Callback<Molecule> d) {
    	addDecorator(d, dectype.rmolecule, true);
    }

    
    
    /**
     * The callback receives the descriptor built by this HC's ComparableDescriptor, or null when
     * none was given.
     */
    public void addRDDecorator(Callback<CDescriptor> d) {
    	addDecorator(d, dectype.rdescriptor);
    }

    
    
    public void addDecorator(Callback d) {
        
    	addDecorator(d, dectype.unspecified);
    }
    
    void addDecorator(Callback d, dectype dt) {
    	addDecorator(d, dt, false);
    }
    
    /**
     * A null callback is ignored. setHC runs before insertion, so a callback already bound to any
     * HC throws there and both vectors stay unchanged.
     */
    void addDecorator(Callback d, dectype dt, boolean first) {

    	if (log.isTraceEnabled()) log.trace("Add decorator callback: " + d + " type: " + dt + " first: " + first);
    	
    	if (d == null) {
            return;
        }
        if (added) {
        	if (log.isErrorEnabled()) log.error("Decorator added after modification: " + d.toString());
         
            throw new UnsupportedOperationException();
        }
        d.setHC(this);
        if (first) {
	        decorators.add(0, d);        
	        dectypes.add(0, dt);
        } else {
	        decorators.add(d);        
	        dectypes.add(dt);
        }
        
    }

    public boolean isStoringLeaves() {
        return storeLeaves;
    }

    public int getLeavesCount() {
        if (!isStoringLeaves()) {
            return 0;
        }
        return getTree().getLeavesCount();
    }

    public int getImportedCount() {
		return importedCount;
	}

    @SuppressWarnings("unchecked")
    public TreeNodeEntityGroup getLevelGroup(int level) {
        return levels[level];
    }

    /**
     * Scans the level's subtrees in index order and returns the first whose property value matches
     * q, or null if none match.
     */
    public EntityGroup getGroup(int level, PQValue q) {
        TreeNodeEntityGroup lg = getLevelGroup(level);
        for (int i=0; i<lg.getSubtreeCount();++i) {
            EntityGroup gi = lg.getSubtree(i);
            if (q.match(gi.properties().getProperty(q))) {
                return gi;
            }
        }
        return null;
    }

    /**
     * Same first-match scan as the level variant, but over any hierarchic group's direct subtrees.
     */
    public EntityGroup getGroup(HierarchicEntityGroup lg, PQValue q) {
        for (int i=0; i<lg.getSubtreeCount();++i) {
            EntityGroup gi = lg.getSubtree(i);
            if (q.match(gi.properties().getProperty(q))) {
                return gi;
            }
        }
        return null;
    }
    
    
    public  RAIterator<EntityGroup> getGroups(int level, Comparator<EntityGroup> comp) {
    	return getGroups(level, comp, null);
    }
    
    
    /**
     * The comparator and filter are passed straight to iterateSubtrees; the two-argument overload
     * passes a null filter.
     */
    public  RAIterator<EntityGroup> getGroups(int level, Comparator<EntityGroup> comp, Filter<EntityGroup> filt)  {   
        TreeNodeEntityGroup lg = getLevelGroup(level);
       return lg.iterateSubtrees(comp, filt);    	
    }
    
    
    /**
     * Level-1 groups hold leaves: arbitrary groups when leaves are stored, phantom ones otherwise;
     * higher levels get tree-node groups. Level 0 is rejected, and a level at or above the level
     * count exceeds the array.
     */
    public EntityGroup addGroup(int level, String name) {
        if (level < 1) {
            throw new IndexOutOfBoundsException();
        }
        EntityGroup g;
        if (level == 1) {
            if (storeLeaves) {
                g = tree.select(MRTree.SELECT_EMPTY_ARBITRARY, true, name);
            } else {
                g = tree.select(MRTree.SELECT_EMPTY_PHANTOM, true, name);
            }
        } else {
            g = tree.select(MRTree.SELECT_EMPTY_TREENODE, true, name);
        }
        levels[level].addSubtree(g);
        return g;
    }

    public int indexOf(EntityGroup g) {
        return -1;
    }
    
    
    
    
	/**
	 * When HC (or similar state) stacks (Instantiate Extractors, call Extractor 
	 * callbacks, listener classes, ect..)
	 *
	 * @param <R> raw molecule
	 */
    public static abstract class Callback<R> {
        
        /**
         * Position 0 marks a leaf callback that receives raw data; any other position marks a
         * group callback.
         */
        final int hierarchyPosition;
        HC hc = null;

        /**
         * Only the base processNewLeaf stores this, so subclasses that override it without calling
         * super leave it null.
         */
        R lastr = null;
        
        public Callback(int hierarchyPosition) {
            this.hierarchyPosition = hierarchyPosition;
        }
        
        public int getHierarchyPosition() {
            return hierarchyPosition;
        }
        
        /**
         * Binding is one-time: a second call on the same callback throws.
         */
        void setHC(HC hc) {
            if (this.hc != null) {
                throw new UnsupportedOperationException();
            }
            this.hc = hc;
        }

        /**
         * Allowed only for leaf callbacks; group callbacks throw here, and leaf callbacks throw in
         * processNewGroup.
         */
        @SuppressWarnings("unused")
		public void processNewLeaf(Entity node, Entity rawnode, R rawmol) {
            if (getHierarchyPosition() != 0) {
                throw new UnsupportedOperationException();
            }
            lastr = rawmol;
        }
        
        public void processNewGroup(EntityGroup g) {
            if (getHierarchyPosition() == 0) {
                throw new UnsupportedOperationException();
            }
        }
        
        
        public R getLastRaw() {
            if (getHierarchyPosition() != 0) {
                throw new UnsupportedOperationException();
            }
            return lastr;
        }
        
        
        /**
         * Called by HC 
         * @param cleanupRequired
         */
        public void allImportFinished(boolean cleanupRequired) {
        }
    }

    
    /**
     * Binds a named, typed property in either the leaves or the groups property store when
     * attached to an HC. EntityProperties accessors go through the property descriptor without
     * checking the type. Entity accessors use the flat property index and throw unless the
     * declared type matches.
     */
    public static abstract class Decorator<R,T> extends Callback<R> 
    	implements RetrievePropertyObject<T>, RetrievePropertyString, RetrievePropertyInt {

    	StoreProperties sp = null;
    	EPropDesc prop = null;
    	
    	final String name;
    	final PropertyTypes type;
    	
    	public EPropDesc getPropertyDescriptor() {
    		return prop;
    	}
    	
		public Decorator(String name, PropertyTypes type, int hierarchyPosition) {
			super(hierarchyPosition);
			this.name = name;
			this.type = type;
		}
    	
		public String toString() {
			return "Additonal property level: " + hierarchyPosition + " name: " + name + 
				" type: " + type.toString();
		}
		
		
		@Override
		public void setHC(HC hc) {
			super.setHC(hc);
            // Position 0 uses leaf properties; a positive position uses group properties; a
            // negative one, for example -1, throws.
            if (getHierarchyPosition() == 0) {
                sp = hc.getLeavesProperties();
            } else {
            	if (getHierarchyPosition() <= 0) {
            		throw new UnsupportedOperationException();
            	}
                sp = hc.getGroupsProperties();
            }
			// prop is only assigned here, so every accessor needs the decorator to be registered
			// with an HC first.
			prop = sp.getOrAddProperty(type, name, 0);
		}

		public EPropValue getPropValue(Entity node) {
			return node.properties().getProperty(prop);
		}

		public void setPropertyString(EntityProperties eprop, String value) {
			eprop.getProperty(prop).setStringValue(value);
		}

		public String getPropertyString(EntityProperties eprop) {
			return eprop.getProperty(prop).getStringValue();
		}

		public void setPropertyInt(EntityProperties eprop, int value) {
			eprop.getProperty(prop).setIntValue(value);
		}

		public int getPropertyInt(EntityProperties eprop) {
			return eprop.getProperty(prop).getIntValue();
		}

		
		@SuppressWarnings(value = "unchecked")
		public void setPropertyObject(EntityProperties eprop, T value) {
			eprop.getProperty(prop).setValue(value);
		}

		@SuppressWarnings(value = "unchecked")		
		public T getPropertyObject(EntityProperties eprop) {
			return (T)eprop.getProperty(prop).getValue();
		}
		
		
		
		
		/**
		 * Throws unless the decorator was declared with STRINGPROP; the int and object variants
		 * below check INTPROP and OBJECTPROP the same way.
		 */
		public void setPropertyString(Entity node, String value) {
			if (type == PropertyTypes.STRINGPROP) {
				node.flatProperties().setStringProperty(prop.getPropertyIndex(), value);
			} else {
				throw new UnsupportedOperationException();
			}
		}

		public String getPropertyString(Entity node) {
			if (type == PropertyTypes.STRINGPROP) {
				return node.flatProperties().getStringProperty(prop.getPropertyIndex());
			} else {
				throw new UnsupportedOperationException();
			}
		}

		public void setPropertyInt(Entity node, int value) {
			if (type == PropertyTypes.INTPROP) {
				node.flatProperties().setIntProperty(prop.getPropertyIndex(), value);
			} else {
				throw new UnsupportedOperationException();
			}
		}

		public int getPropertyInt(Entity node) {
			if (type == PropertyTypes.INTPROP) {
				return node.flatProperties().getIntProperty(prop.getPropertyIndex());
			} else {
				throw new UnsupportedOperationException();
			}
		}

		
		
		@SuppressWarnings(value = "unchecked")
		public T getPropertyObject(Entity node) {
			if (type == PropertyTypes.OBJECTPROP) {
				return (T)node.flatProperties().getObjectProperty(prop.getPropertyIndex());
			} else {
				throw new UnsupportedOperationException();
			}
		}
		
		
		
		@SuppressWarnings(value = "unchecked")
		public void setPropertyObject(Entity node, T value) {
			if (type == PropertyTypes.OBJECTPROP) {
				node.flatProperties().setObjectProperty(prop.getPropertyIndex(), value);
			} else {
				throw new UnsupportedOperationException();
			}
		}
    	
    }
    
    
    
	/** 
	 * Allways decorates raw.molecule
	 * @noref
	 */
    public static class StoreAdditionalMolS extends Decorator<Molecule, Object> {
       
    	Log log = LogFactory.getLog(StoreAdditionalMolS.class);
    	    	
    	String format;
    	
        /**
         * Leaf-level string decorator: each new leaf gets the raw molecule converted with the
         * given format and stored under propname.
         */
        public StoreAdditionalMolS(String propname, String format) {
            super(propname, PropertyTypes.STRINGPROP, 0);
            if (log.isDebugEnabled()) log.debug("Constructed. Propname: " + propname + " format: " + format);
            this.format = format;
        }

        
        @SuppressWarnings(value = "unchecked")
		@Override
		public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
        	String s = rawmol.toFormat(format); 
        	if (log.isTraceEnabled()) log.trace("Process node " + s);
        	setPropertyString(node, s);
        }
        
        public String getStructure(Entity node) {
        	return getPropertyString(node);
        }        
    }

	/**
	 * Decorator - storing LEAF descriptor (CMolecule) 
	 * @noref
	 */
    public static class StoreAdditionalDescriptor extends Decorator<CDescriptor, CDescriptor> 
    	implements RetrieveDescriptor {
       
        /**
         * Leaf-level object decorator storing the descriptor passed in by the dispatcher; when it
         * is registered as an rdescriptor callback on an HC without a descriptor, the stored value
         * is null.
         */
        public StoreAdditionalDescriptor(String propname) {
            super(propname, PropertyTypes.OBJECTPROP, 0);
        }

        
        @Override
		public void processNewLeaf(Entity node, Entity rawnode, CDescriptor rawmol) {
        	setPropertyObject(node, rawmol);
        }
        
        
		@Override
		public CDescriptor getDescriptor(Entity node) {
			return getPropertyObject(node);
		}


		@Override
		public CDescriptor getDescriptor(EntityProperties node) {
			return getPropertyObject(node);
		}        
        
    }

	
	/**
	 * Decorator storing LEAF raw mol.
	 * @noref
	 */
    public static class StoreAdditionalRawmol extends Decorator<Molecule, Molecule> {
       
        /**
         * Leaf-level object decorator that stores the molecule object it receives for each new
         * leaf.
         */
        public StoreAdditionalRawmol(String propname) {
            super(propname, PropertyTypes.OBJECTPROP, 0);
        }

        
        @Override
		public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
        	setPropertyObject(node, rawmol);
        }
        
        public Molecule getRawMolecule(Entity node) {
        	return getPropertyObject(node);
        }        
        
    }    

    
    /**
     *  Property interfaces
     */
    public interface RetrievePropertyObject<T> {
    	/**
    	 * Read-only access to a decorator's object value, either from an entity or from a property
    	 * set.
    	 */
    	T getPropertyObject(Entity node);
    	T getPropertyObject(EntityProperties eprop);
    }

    
    public interface RetrievePropertyInt {
    	int getPropertyInt(Entity node);
    	int getPropertyInt(EntityProperties eprop);
    }
    
    
    public interface RetrievePropertyString {
    	String getPropertyString(Entity node);
    	String getPropertyString(EntityProperties eprop);
    }
    
    
    /**
     * Descriptor-named accessors alongside the generic object getters, implemented by
     * StoreAdditionalDescriptor.
     */
    public interface RetrieveDescriptor extends RetrievePropertyObject<CDescriptor> {
    	CDescriptor getDescriptor(Entity node);
    	CDescriptor getDescriptor(EntityProperties eprop);
    }   
}
