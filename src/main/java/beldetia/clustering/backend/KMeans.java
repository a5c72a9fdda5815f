/*
 * Groups the imported leaves into at most k clusters on one level, using the linear form of the
 * leaf descriptors. The constructor asks the format factory to keep leaves, descriptors and
 * intermediate forms, then registers a callback so that cluster runs once import has finished.
 * cluster picks farthest-first seeds and then alternates two steps until no leaf moves or the
 * iteration cap is reached: it assigns each leaf to its nearest mean and recomputes the means. It
 * then creates one group per computed mean. members and select supply the index list and
 * descriptor view that each mean is computed over.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.LDescriptor;
import beldetia.clustering.boundary.LinearDescriptor;
import beldetia.clustering.util.RandomAccess;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMeans extends ClustorImpl {
    Log log = LogFactory.getLog(KMeans.class);
    /**
     * Upper bound on assign/update rounds; clustering stops earlier as soon as a round moves no
     * leaf.
     */
    static final int MAXITERATIONS = 100;
    int k;

    public KMeans( final ChemFormatFactory ff, final int k ) {
        super( ff, 2 );
        this.k = k;
        ff.setStoreDescriptors();
        ff.setLeavesRequired();
        ff.setStoreIntermediate();
        setStoreLeavesFirstParentID();
        setStoreClusterRepresentantDescriptor();
        setStoreClusterRepresentantIntermediate();
        setStoreClusterMeanDescriptor();

        HC.Callback clusteringCB = new HC.Callback(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired) {
                super.allImportFinished(cleanupRequired);
                if (log.isDebugEnabled()) log.debug("Start KMeans clustering");
                // A completion that asks for cleanup is refused with an exception; clustering runs
                // only when no cleanup is requested.
                if( cleanupRequired ) {
                    if( log.isErrorEnabled() )
                        log.error("Unexpected recall of clustering process");
                    throw new UnsupportedOperationException();
                }
                cluster(ff);
            }
        };
        getHC().addDecorator(clusteringCB);
    }

    void cluster( ChemFormatFactory ff ) {
        RandomAccess<CDescriptor> descs = ff.getLeaveDescriptors();
        LinearDescriptor ld = getDesc().getFactory().getLinearDescriptor();
        int n = descs.size();
        // k larger than the leaf count is capped, e.g. k=10 over 4 leaves gives 4 means; with no
        // leaves nothing is grouped.
        int kk = Math.min(k, n);
        if( kk == 0 ) return;

        // deterministic seeds: the first leaf, then always the leaf farthest from the seeds so far
        LDescriptor[] means = new LDescriptor[kk];
        // mind[i] is leaf i's distance to its nearest seed so far; after seed 0 with distances 0,
        // 0.2, 0.9, 0.5 the next seed is leaf 2.
        double[] mind = new double[n];
        Arrays.fill(mind, Double.MAX_VALUE);
        int seed = 0;
        for( int c = 0; c < kk; c++ ) {
            means[c] = ld.linearize(descs.get(seed));
            int next = 0;
            for( int i = 0; i < n; i++ ) {
                mind[i] = Math.min(mind[i], ld.calcDistance(descs.get(i), means[c]));
                if( mind[i] > mind[next] ) next = i;
            }
            seed = next;
        }

        int[] assign = new int[n];
        // Starting at -1 makes the first pass count as a move, so means are computed at least once
        // and mr is filled before groups are built.
        Arrays.fill(assign, -1);
        LinearDescriptor.MeanResult[] mr = new LinearDescriptor.MeanResult[kk];
        for( int it = 0; it < MAXITERATIONS; it++ ) {
            boolean moved = false;
            for( int i = 0; i < n; i++ ) {
                int best = -1;
                double bestd = 0;
                for( int c = 0; c < kk; c++ ) {
                    if( means[c] == null ) continue;
                    double d = ld.calcDistance(descs.get(i), means[c]);
                    // Only a strictly smaller distance replaces best, so ties keep the lower
                    // cluster index.
                    if( best < 0 || d < bestd ) {
                        best = c;
                        bestd = d;
                    }
                }
                if( assign[i] != best ) {
                    assign[i] = best;
                    moved = true;
                }
            }
            if( log.isTraceEnabled() ) log.trace("Iteration " + it + " moved: " + moved);
            // Breaking before the update leaves mr computed from the current assignment; when the
            // cap is reached, the last update also used the final assignment.
            if( !moved ) break;
            for( int c = 0; c < kk; c++ ) {
                // select hands calcMean only this cluster's members, so the representant index it
                // returns is a position within members(assign, c).
                mr[c] = ld.calcMean(select(descs, members(assign, c)));
                means[c] = mr[c] == null ? null : mr[c].getMean();
            }
        }

        for( int c = 0; c < kk; c++ ) {
            if( mr[c] == null ) continue;
            int[] m = members(assign, c);
            // m maps that position back to a leaf index, which the code uses both for descs and
            // for the tree's leaves.
            Entity rep = getHC().getTree().getLeaf(m[mr[c].getMeanRepresentantIndex()]);
            String smi = ff.getRetrieveLeaveIntermediate().getPropertyObject(rep);
            EntityGroup g = addGroup(1, "KMEANS.CLUSTER", null, smi, mr[c].getMeanRepresentant(), mr[c].getMean());
            for( int i : m ) {
                Entity ei = getHC().getTree().getLeaf(i);
                g.add(ei);
                setFirstParentAssociation(ei, g);
            }
        }
    }

    /**
     * Lists, ascending, the leaf indices assigned to cluster c; e.g. assign {0,1,0,-1} with c=0
     * gives {0,2}.
     */
    static int[] members( int[] assign, int c ) {
        int ct = 0;
        int[] idx = new int[assign.length];
        for( int i = 0; i < assign.length; i++ ) {
            if( assign[i] == c ) idx[ct++] = i;
        }
        return Arrays.copyOf(idx, ct);
    }

    static RandomAccess<CDescriptor> select( final RandomAccess<CDescriptor> descs, final int[] idx ) {
        // Only size and get are answered; get(i) reads the underlying descriptor at idx[i].
        return new RandomAccess<CDescriptor>() {

            public int size() {
                return idx.length;
            }

            public CDescriptor get( int i ) {
                return descs.get(idx[i]);
            }

            public int indexOf( CDescriptor e ) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public int getCC() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public boolean isGetSupported() {
                return true;
            }
        };
    }

    @Override
    public String getShortName() {
        return "KMEANS";
    }

    @Override
    public String getLongName() {
        return "K-Means clustering";
    }

    @Override
    public String getClusteringSummary() {
        return "Single level K-Means clustering, targeted cluster count: " + k;
    }
}
