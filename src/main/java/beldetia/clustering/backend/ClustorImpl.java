/*
 * Builds and decorates the hierarchy that clustering subclasses fill. The hierarchy is created
 * from the format factory on the first getHC call. Each setStore method attaches a named decorator
 * so that groups can carry a representative molecule, its SMILES, its descriptor, a mean
 * descriptor or a first-parent id. addGroup creates a group and writes the representative values
 * into whichever decorators exist. The retriever getters return a stored decorator when one exists
 * and otherwise derive the value from another stored property, while leaf-to-group first-parent
 * links live in an int table indexed by leaf index that grows on demand.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.FormatFactory;
import beldetia.clustering.backend.oa.OALevelSelect;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.LDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ClustorImpl implements Clustor<Molecule, String> {

    Log blog = LogFactory.getLog(Clustor.class);
    /**
     * Set to true by addGroup, updateRepresentant and the retriever getters; nothing here resets
     * it.
     */
    boolean used = false;
    FormatFactory<Molecule, String> ff;
    /**
     * Null until the first getHC call; read it through getHC so that it is constructed first.
     */
    private HC hc = null;
    private int levels;

    /**
     * Only records the factory and level count; the hierarchy itself is built later, on the first
     * getHC call.
     */
    public ClustorImpl(FormatFactory<Molecule, String> ff, int levels) {
        if (blog.isDebugEnabled()) {
            blog.debug("Constructed. FormatFactory: " + ff + " levels: " + levels);
        }
        this.ff = ff;
        this.levels = levels;
    }

    /**
     * Creates the group in the lazily built hierarchy, then copies the representative values into
     * it; values whose decorator was never enabled are dropped.
     */
    EntityGroup addGroup(int level, String name, Molecule gRM, String gRS, CDescriptor gRD, LDescriptor gMD) {
        if (!used) {
            used = true;
        }
        EntityGroup g = getHC().addGroup(level, name);
        updateRepresentant(g, gRM, gRS, gRD, gMD);
        return g;
    }

    /**
     * Writes each value only into a decorator enabled through its matching setStore method; a null
     * value is still written, with a warning logged. With no decorator enabled the call changes
     * nothing.
     */
    void updateRepresentant(EntityGroup g, Molecule gRM, String gRS, CDescriptor gRD, LDescriptor gMD) {
        if (!used) {
            used = true;
        }
        if (crMolecule != null) {
            crMolecule.setPropertyObject(g.properties(), gRM);
            if (gRM == null && blog.isWarnEnabled()) {
                blog.warn("null cluster representant molecule given");
            }
        }
        if (crSmiles != null) {
            crSmiles.setPropertyString(g.properties(), gRS);
            if (gRS == null && blog.isWarnEnabled()) {
                blog.warn("null cluster representant SMILES given");
            }
        }
        if (crDesc != null) {
            crDesc.setPropertyObject(g.properties(), gRD);
            if (gRD == null && blog.isWarnEnabled()) {
                blog.warn("null cluster representant descriptor given");
            }
        }
        if (cmDesc != null) {
            cmDesc.setPropertyObject(g.properties(), gMD);
            if (gMD == null && blog.isWarnEnabled()) {
                blog.warn("null cluster mean descriptor given");
            }
        }
    }

    @Override
    public final HC getHC() {
        // The level count from the constructor is used only here; every later call returns the
        // same hierarchy, with the decorators registered on it.
        if (hc == null) {
            hc = ff.constructHC(levels);
            
        }
        return hc;
    }

    @Override
    public ComparableDescriptor getDesc() {
        // The descriptor calculator also drives the computed fallback in
        // getClusterRepresentantDescriptor.
        return ff.getDescriptor();
    }

    /**
     * Decorator created by setStoreClusterRepresentantIntermediate; the two retriever fields below
     * are built once by their getters and kept even if storage settings change afterwards.
     */
    HC.Decorator crSmiles = null;
    HC.RetrievePropertyString crSmilesR = null;
    HC.RetrievePropertyObject<String> crIntermediateR = null;

    public HC.RetrievePropertyString getClusterRepresentantSmi() {
        if (!used) {
            used = true;
        }
        // Prefers the stored SMILES; otherwise the stored representative molecule is converted to
        // SMILES on every lookup. With neither stored this throws and caches nothing, so a later
        // call can still succeed once a store has been enabled.
        if (crSmilesR == null) {
            if (crSmiles != null) {
                crSmilesR = crSmiles;
            } else if( crMolecule != null ){
                crSmilesR = new HC.RetrievePropertyString() {

                    @Override
                    public String getPropertyString(Entity node) {
                        return crMolecule.getPropertyObject(node).toFormat("SMILES");
                    }

                    @Override
                    public String getPropertyString(EntityProperties node) {
                        return crMolecule.getPropertyObject(node).toFormat("SMILES");
                    }
                };
            } else {
                throw new UnsupportedOperationException("");
            }
        }
        return crSmilesR;
    }

    @Override
    public HC.RetrievePropertyObject<String> getClusterRepresentantIntermediate() {
        // The intermediate form is the SMILES string, so this wraps whatever retriever
        // getClusterRepresentantSmi picks, and it throws in the same case when neither SMILES nor
        // molecule is stored.
        if (crIntermediateR == null) {
            final HC.RetrievePropertyString rs = getClusterRepresentantSmi();
            crIntermediateR = new HC.RetrievePropertyObject<String>() {

                @Override
                public String getPropertyObject(Entity node) {
                    return rs.getPropertyString(node);
                }

                @Override
                public String getPropertyObject(EntityProperties node) {
                    return rs.getPropertyString(node);
                }
            };
        }
        return crIntermediateR;
    }

    @Override
    public void setStoreClusterRepresentantIntermediate() {
        // Each call creates and registers a new decorator, replacing the field; a retriever
        // already cached by getClusterRepresentantSmi keeps the decorator it was built from.
        crSmiles = new HC.Decorator("clusterRepresentantSmiles", PropertyTypes.STRINGPROP, 1) {
        };
        getHC().addDecorator(crSmiles);
    }

    @Override
    public boolean isClusterRepresentantIntermediateStored() {
        return crSmiles != null;
    }

    public void setStoreFirstParentID() {
        // Stores one int per group; the same decorator object is handed out as the int retriever
        // by getFirstParentID.
        firstParent = new HC.Decorator("firstparent", PropertyTypes.INTPROP, 1) {
        };
        getHC().addDecorator(firstParent);
    }
    HC.Decorator firstParent = null;

    public HC.Decorator getFirstParent() {
        return firstParent;
    }

    @Override
    public HC.RetrievePropertyInt getFirstParentID() {
        // Null until setStoreFirstParentID has run.
        return firstParent;
    }

    @Override
    public boolean isFirstParentIDStored() {
        return firstParent != null;
    }

    HC.Decorator<?, Molecule> crMolecule = null;
    HC.RetrievePropertyObject<Molecule> crMoleculeR = null;

    @Override
    public HC.RetrievePropertyObject<Molecule> getClusterRepresentantRaw() {
        if (!used) {
            used = true;
        }
        // Prefers the stored molecule; otherwise the stored SMILES is parsed on every lookup. With
        // neither stored an UnsupportedOperationException is thrown.
        if (crMoleculeR == null) {
            if (crMolecule != null) {
                crMoleculeR = crMolecule;
            } else if( crSmiles != null ) {
                crMoleculeR = new HC.RetrievePropertyObject<Molecule>() {

                    @Override
                    public Molecule getPropertyObject(Entity node) {
                        try {
                            String smi = crSmiles.getPropertyString(node);
                            // An empty string maps to a new empty Molecule without calling the
                            // importer.
                            if( smi.length() == 0 ) return new Molecule();
                            else return MolImporter.importMol(smi);
                        } catch (MolFormatException ex) {
                            // Parse failures are swallowed: the caller gets null, and nothing is
                            // logged.
                            return null;
                        }
                    }

                    @Override
                    public Molecule getPropertyObject(EntityProperties node) {
                        try {
                            String smi = crSmiles.getPropertyString(node);
                            if( smi.length() == 0 ) return new Molecule();
                            else return MolImporter.importMol(smi);
                        } catch (MolFormatException ex) {
                            return null;
                        }
                    }
                };
            } else throw new UnsupportedOperationException();
        }
        return crMoleculeR;
    }

    @Override
    public void setStoreClusterRepresentantRaw() {
        crMolecule = new HC.Decorator<Object, Molecule>("clusterRepresentantMolecule", PropertyTypes.OBJECTPROP, 1) {
        };
        getHC().addDecorator(crMolecule);
    }

    @Override
    public boolean isClusterRepresentantRawStored() {
        return crMolecule != null;
    }

    HC.Decorator<?, CDescriptor> crDesc = null;
    HC.RetrieveDescriptor crDescR = null;

    @Override
    public HC.RetrieveDescriptor getClusterRepresentantDescriptor() {
        if (!used) {
            used = true;
        }
        // With a stored descriptor, lookups read it directly. Otherwise each lookup recomputes the
        // descriptor from the representative molecule, which may itself come from parsing SMILES,
        // so every call can cost a parse plus a descriptor calculation.
        if (crDescR == null) {
            if (crDesc != null) {
                crDescR = new HC.RetrieveDescriptor() {

                    @Override
                    public CDescriptor getDescriptor(Entity node) {
                        return crDesc.getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getDescriptor(EntityProperties node) {
                        return crDesc.getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getPropertyObject(Entity node) {
                        return crDesc.getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getPropertyObject(EntityProperties node) {
                        return crDesc.getPropertyObject(node);
                    }
                };
            } else {
                // Resolved now, so this throws at once when neither molecule nor SMILES is stored,
                // and the path chosen stays fixed inside the cached retriever.
                final HC.RetrievePropertyObject<Molecule> crm = getClusterRepresentantRaw();
                final ComparableDescriptor cd = getDesc();//local copy
                crDescR = new HC.RetrieveDescriptor() {

                    @Override
                    public CDescriptor getDescriptor(Entity node) {
                        // getDescriptor and getPropertyObject run the same computation for both
                        // node kinds.
                        return getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getDescriptor(EntityProperties node) {
                        return getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getPropertyObject(Entity node) {
                        return cd.constructDescriptor(crm.getPropertyObject(node));
                    }

                    @Override
                    public CDescriptor getPropertyObject(EntityProperties node) {
                        return cd.constructDescriptor(crm.getPropertyObject(node));
                    }
                };
            }
        }
        return crDescR;
    }

    @Override
    public void setStoreClusterRepresentantDescriptor() {
        crDesc = new HC.Decorator<Object, CDescriptor>("clusterRepresentantDescriptor", PropertyTypes.OBJECTPROP, 1) {
        };
        getHC().addDecorator(crDesc);
    }

    @Override
    public boolean isClusterRepresentantDescriptorStored() {
        return crDesc != null;
    }

    HC.Decorator<?, LDescriptor> cmDesc = null;
    HC.RetrievePropertyObject<LDescriptor> cmDescR = null;

    @Override
    public HC.RetrievePropertyObject<LDescriptor> getClusterMeanDescriptor() {
        if (!used) {
            used = true;
        }
        // There is no derived fallback for the mean, so without setStoreClusterMeanDescriptor this
        // returns null; a null result is not cached, so enabling storage later takes effect.
        if (cmDescR == null) {
            if (cmDesc != null) {
                cmDescR = cmDesc;
            }
        }
        return cmDescR;
    }

    @Override
    public void setStoreClusterMeanDescriptor() {
        // Unlike the other setStore methods, repeated calls keep the first decorator instead of
        // registering another.
        if (isClusterMeanDescriptorStored()) {
            return;
        }
        cmDesc = new HC.Decorator<Object, LDescriptor>("clusterMeanDescriptor", PropertyTypes.OBJECTPROP, 1) {
        };
        getHC().addDecorator(cmDesc);
    }

    @Override
    public boolean isClusterMeanDescriptorStored() {
        return cmDesc != null;
    }

    @Override
    public OALevelSelect getPreferredLevel() {
        return OALevelSelect.LOWEST;
    }

    @Override
    public void setStoreLeavesFirstParentID() {
        // A leaf lookup reads leaveFirstParents at the leaf's index; an unallocated table, an
        // index past its end, or a leaf never associated all give 0. Lookups by EntityProperties
        // throw UnsupportedOperationException.
        firstLeaveParentID = new HC.RetrievePropertyInt() {

            @Override
            public int getPropertyInt(Entity node) {
                int i = node.getIndex();
                if (leaveFirstParents != null && leaveFirstParents.length > i) {
                    return leaveFirstParents[i];
                }
                return 0;
            }

            @Override
            public int getPropertyInt(EntityProperties node) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

        };
        // once the import has finished, make sure the leaf first-parent table exists
        getHC().addDecorator(new HC.Callback(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired) {
                // After the parent callback, the table is sized from hc.getLevelCount()
                // (levelCount+1 slots if none exist yet); the field is read directly because getHC
                // already built it when this callback was registered.
                super.allImportFinished(cleanupRequired);
                if (isLeavesFirstParentIDStored()) {
                    hintMaxLeaveIndex( hc.getLevelCount() );
                }
            }

        });
        
        
    }

    @Override
    public HC.RetrievePropertyInt getLeavesFirstParentID() {
        return firstLeaveParentID;
    }
    /**
     * Null until setStoreLeavesFirstParentID runs; setFirstParentAssociation refuses to work while
     * it is null.
     */
    HC.RetrievePropertyInt firstLeaveParentID = null;
    /**
     * Group index per leaf index; slots never written stay 0.
     */
    int[] leaveFirstParents = null;

    /**
     * Makes index maxLeaveIndex addressable. The first call allocates exactly maxLeaveIndex+1
     * slots; later growth picks the larger of maxLeaveIndex+1001 and 1.3 times maxLeaveIndex, e.g.
     * index 5000 on a 100-slot table gives max(6001, 6500) = 6500 slots, with old entries copied
     * over. The table never shrinks.
     */
    void hintMaxLeaveIndex(int maxLeaveIndex) {
        if (leaveFirstParents == null) {
            leaveFirstParents = new int[maxLeaveIndex + 1];
        }
        if (leaveFirstParents.length <= maxLeaveIndex) {
            int newLength = Math.max(maxLeaveIndex + 1 + 1000, (int) (maxLeaveIndex * 1.3));
            int[] newFlp = new int[newLength];
            System.arraycopy(leaveFirstParents, 0, newFlp, 0, leaveFirstParents.length);
            leaveFirstParents = newFlp;
        }
    }

    @Override
    public void setFirstParentAssociation(Entity leave, EntityGroup firstParent) {
        // Requires setStoreLeavesFirstParentID to have run first, otherwise IllegalStateException.
        // It then grows the table to hold the leaf index and overwrites any earlier association
        // for that leaf with the group's index.
        if( firstLeaveParentID == null )  {
            throw new IllegalStateException();
        }
        int leaveIndex = leave.getIndex();
        int groupIndex = firstParent.getIndex();
        hintMaxLeaveIndex(leaveIndex);
        leaveFirstParents[leaveIndex] = groupIndex;
    }

    @Override
    public boolean isLeavesFirstParentIDStored() {
        return firstLeaveParentID != null;
    }
}
