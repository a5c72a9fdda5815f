package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityGroup;

public interface Format<T> {
    @Override
    abstract String toString();

    /**
     * Get leave string, format shall describe how to recognize the parent group and what is the level
     * @param k index of the group containing leave
     * @param g group containing leave
     * @param e leave
     * @return
     */
    abstract T getLeaf(int k, EntityGroup g, Entity e);

    abstract T getCluster(EntityGroup g);

    abstract T getCluster(int k, EntityGroup g);

    String getHelpString();

    void setClustor(Clustor clust);
}
