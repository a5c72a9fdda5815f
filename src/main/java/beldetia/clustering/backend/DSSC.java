/*
 * Clusters molecules around a diverse subset of leaves. The constructor asks the factory to keep
 * leaf descriptors and intermediates, enables the first-parent and representative stores, and
 * registers a callback that runs when import has finished. That callback asks the selector for up
 * to k leaf indices and creates one level-1 group per returned index, using that leaf's SMILES and
 * descriptor as representative. It then passes the result to SphereExclusion.reassignLeaves.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.calculations.SimpleDiverseSubsetSelection;
import beldetia.marvin.modelling.util.U;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DSSC extends ClustorImpl {
    Log log = LogFactory.getLog(DSSC.class);
    SimpleDiverseSubsetSelection dss;
    int k;
    
    public DSSC( ChemFormatFactory ff, final int k, final SimpleDiverseSubsetSelection dss ) {
        // Two-level hierarchy; the groups built in the callback are added at level 1.
        super( ff, 2 );
        this.k = k;
        this.dss = dss;
        // These factory settings and stores are set before any import, since the callback reads
        // leaf descriptors and intermediates and addGroup writes SMILES and descriptor into the
        // stores enabled here.
        ff.setStoreDescriptors();
        ff.setLeavesRequired();
        ff.setStoreIntermediate();
        setStoreLeavesFirstParentID();
        setStoreClusterRepresentantDescriptor();
        setStoreClusterRepresentantIntermediate();
        setStoreFirstParentID();
        
        HC.Callback clusteringCB = new HC.Callback(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired) {
                super.allImportFinished(cleanupRequired);
                if (log.isDebugEnabled()) log.debug("Start DSSC clustering");
                // A second run that needs cleanup is refused: it logs an error and throws instead
                // of clustering again.
                if( cleanupRequired ) {
                    if( log.isErrorEnabled() )
                        log.error("Unexpected recall of clustering process");
                    throw new UnsupportedOperationException();
                }
                
                // Selection runs over the leaf descriptors gathered by the factory; the middle
                // argument is passed as null.
                dss.setAlternativeDataSource(ff.getDescriptor(), null, ff.getLeaveDescriptors());
                if( log.isTraceEnabled() )
                    log.trace("Get diverse subset");
                int[] centrums = dss.getDiverseSubsetIndices(k);
                if( log.isTraceEnabled() )
                    log.trace("Diverse subset ids: "+U.sel(centrums));
                // Each selected leaf becomes the first member and the representative of its own
                // group; no molecule or mean descriptor is passed, so those stores, if enabled,
                // receive null and log a warning.
                for( int i = 0; i < centrums.length; i++ ) {
                    Entity ei = getHC().getTree().getLeaf(centrums[i]);
                    CDescriptor desci = ff.getRetrieveLeaveDescriptor().getDescriptor(ei);
                    String smii = ff.getRetrieveLeaveIntermediate().getPropertyObject(ei);
                    EntityGroup newGroup = addGroup(1, "DSGROUP", null, smii, desci, null);
                    newGroup.add(ei);
                    if( isLeavesFirstParentIDStored() )
                        setFirstParentAssociation(ei, newGroup);
                }
                // Called only after every selected leaf has its group and first-parent link.
                SphereExclusion.reassignLeaves(log, DSSC.this, ff);

            }
        };
        // Add callback to HC object
        getHC().addDecorator(clusteringCB);
    }

    @Override
    public String getShortName() {
        return "DSSC:"+dss.getShortName();
    }

    @Override
    public String getLongName() {
        return "Diverse Subset Selection Clustering over "+dss.getName();
    }

    @Override
    public String getClusteringSummary() {
        return "Diverse Subset (of size "+k+") Selection Clustering based on "+dss.getName();
    }
    
}
