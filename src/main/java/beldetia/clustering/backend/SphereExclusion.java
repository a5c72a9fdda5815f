/*
 * Runs single-level sphere exclusion clustering while molecules are imported into the hierarchy.
 * Three callbacks on the HC hold the raw molecule, descriptor and SMILES of the current input. A
 * fourth callback uses those held values in processNewLeaf to put each new leaf into its nearest
 * level-1 group, or into a new group when even the nearest representative is farther than rsep.
 * Groups opened late can lie nearer to earlier leaves, so when leaves are stored allImportFinished
 * runs reassignLeaves. That pass moves each leaf to its nearest final group, using the
 * first-parent IDs recorded during assignment.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.backend.oa.FormatFactory;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SphereExclusion extends ClustorImpl {
    Log log = LogFactory.getLog(SphereExclusion.class);

    HC.Callback<Molecule> cbInputMolecule;
    HC.Callback<CDescriptor> cbInputDescriptor;
    HC.Callback<String> cbInputSmiles;

    /**
     * Largest distance from a group representative at which a leaf still joins that group; a leaf
     * at exactly rsep joins, and only a larger distance opens a new group.
     */
    final double rsep;

    public SphereExclusion(final ChemFormatFactory ff, int levelCount, final double rsep) {
        super(ff,levelCount);
        // Representative descriptors must be kept because processNewLeaf and reassignLeaves both
        // measure distances to them.
        setStoreClusterRepresentantDescriptor();
        setStoreClusterRepresentantIntermediate();
        // First-parent IDs are recorded only when leaves are stored, which is also the only case
        // in which allImportFinished runs the reassignment pass.
        if (ff.isLeavesStored())
            setStoreLeavesFirstParentID();
        if (log.isDebugEnabled())
            log.debug("SphereExclusion constructed. levelCount="+levelCount+" rsep="+rsep);
        this.rsep = rsep;
        final ComparableDescriptor desc = ff.getDescriptor();
        cbInputMolecule = new HC.Callback<Molecule>(0) {};
        getHC().addRMDecorator(cbInputMolecule);
        cbInputDescriptor = new HC.Callback<CDescriptor>(0) {};
        getHC().addRDDecorator(cbInputDescriptor);
        cbInputSmiles = new HC.Callback<String>(0) {};
        getHC().addRSDecorator(cbInputSmiles);
        HC.Callback ccb = new HC.Callback(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired) {
                super.allImportFinished(cleanupRequired);
                if (!ff.isLeavesStored()) {
                    if (log.isTraceEnabled())
                        log.trace("No leaves stored, skip reassignment");
                    return;
                }
                reassignLeaves(log,SphereExclusion.this,ff);
            }

            @Override
            public void processNewLeaf(Entity node, Entity rawnode, Object rawmol) {
                if (log.isTraceEnabled())
                    log.trace("Process new leaf node: "+node);
                CDescriptor d = cbInputDescriptor.getLastRaw();
                TreeNodeEntityGroup l = hc.getLevelGroup(1);
                EntityGroup bestg = null;
                double bestd = 0;
                // Nearest-group search: the strict less-than keeps the first of equally near
                // groups, and bestg==null accepts the first group whatever its distance.
                for (int i=0;i<l.getSubtreeCount();i++) {
                    EntityGroup si = l.getSubtree(i);
                    CDescriptor di = getClusterRepresentantDescriptor().getPropertyObject(si.properties());
                    double dist = desc.calcDistance(d, di);
                    if (log.isTraceEnabled()) {
                        log.trace("D from group "+i+": "+dist);
                    }
                    if ((dist<bestd)||(bestg==null)) {
                        bestd = dist;
                        bestg = si;
                    }
                }
                // no cluster within the separation radius: the leaf becomes a new centroid
                if ((bestg==null)||(bestd>rsep)) {
                    if (log.isTraceEnabled())
                        log.trace("Alloc new cluster. bestd="+bestd);
                    Molecule m = cbInputMolecule.getLastRaw();
                    String s = cbInputSmiles.getLastRaw();
                    bestg = addGroup(1,"BELDETIA.SPHEX.CLUSTER",m,s,d,null);
                    if (log.isTraceEnabled())
                        log.trace("Alloc new group");
                }
                // Worked case with rsep 0.3: distances 0.5 and 0.2 pick the second group and the
                // leaf joins it, while distances 0.5 and 0.4 leave bestd 0.4 above 0.3, so a new
                // group is made first. With no groups yet, the first leaf always starts one.
                bestg.add(node);
                if (isLeavesFirstParentIDStored()) {
                    // The recorded group is what reassignLeaves later reads back as the leaf's
                    // current parent.
                    SphereExclusion.this.setFirstParentAssociation(node,bestg);
                }
            }
        };
        getHC().addDecorator(ccb);
    }

    /**
     * Compares each stored leaf's descriptor with every level-1 representative and moves the leaf
     * when its nearest group is not the one recorded as its first parent, updating that record.
     * Leaf descriptors and first-parent IDs must be stored. No groups are created or removed here,
     * so the set of representatives stays fixed during the pass.
     */
    public static void reassignLeaves(Log log, Clustor clus, FormatFactory ff) {
        if (log.isTraceEnabled())
            log.trace("Reading finished, invoke reassignment step");
        MRTree tree = clus.getHC().getTree();
        HC.RetrievePropertyInt lfp = clus.getLeavesFirstParentID();
        HierarchicEntityGroup l1 = clus.getHC().getLevelGroup(1).getHierarchic();
        for (int i=0;i<tree.getLeavesCount();i++) {
            Entity ei = tree.getLeaf(i);
            int pid = lfp.getPropertyInt(ei);
            CDescriptor di = ff.getRetrieveLeaveDescriptor().getDescriptor(ei);
            EntityGroup bestg = null;
            double bestd = 0;
            for (int j=0;j<l1.getSubtreeCount();j++) {
                EntityGroup sj = l1.getSubtree(j);
                CDescriptor dj = clus.getClusterRepresentantDescriptor().getDescriptor(sj.properties());
                double dist = clus.getDesc().calcDistance(di,dj);
                if ((dist<bestd)||(bestg==null)) {
                    bestd = dist;
                    bestg = sj;
                }
            }
            if (pid!=bestg.getIndex()) {
                if (log.isTraceEnabled())
                    log.trace("Move leave "+i+" from group "+pid+" to group "+bestg.getIndex());
                tree.getGroup(pid).remove(ei);
                bestg.add(ei);
                clus.setFirstParentAssociation(ei,bestg);
            }
        }
    }

    @Override
    public String getShortName() {
        return "SPHEX";
    }

    @Override
    public String getLongName() {
        return "Sphere exclusion clustering";
    }

    @Override
    public String getClusteringSummary() {
        return "Single level sphere exclusion clustering. Minimal separation between centroids: "+TextUtils.formatNumber(rsep, 4);
    }

}
