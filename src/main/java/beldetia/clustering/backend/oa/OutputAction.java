package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.scaffolding.logging.VLog;

import java.io.IOException;

/**
 * An action executed on the clustering result, selected with -o.
 */
public interface OutputAction {

    public void perform(Clustor clust, VLog vlog) throws IOException;

    public boolean isLeavesRequested();

    public String getShortName();

    public void setupClustor(Clustor clust);

    public void setupFF(FormatFactory ff);
}
