/*
 * Output action that does nothing: it requests no leaves, leaves the clusterer and factory setup
 * untouched, and at most writes one verbose note.
 */
package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAEmpty implements OutputAction {
    Log log = LogFactory.getLog(OAEmpty.class);

    public OAEmpty() {
    }

    /**
     * The factory and parameters are only logged at debug level; nothing is checked or kept.
     */
    public OAEmpty(FormatFactory<Molecule, String> ff, String[] params) throws OAException {
        if (log.isDebugEnabled()) {
            log.debug("Construct OAEmpty ff: " + ff.toString() + " params: " + U.sel(params));
        }
    }

    @Override
    public void perform(Clustor clust, VLog vlog) {
        // The log is optional; with a null VLog the note is skipped.
        if (vlog != null) {
            vlog.verbose("Empty output action; do nothing");
        }
    }

    @Override
    public String toString() {
        return "No output action";
    }

    @Override
    public boolean isLeavesRequested() {
        return false;
    }

    @Override
    public String getShortName() {
        return "none";
    }

    @Override
    public void setupClustor(Clustor clust) {
    }

    @Override
    public void setupFF(FormatFactory ff) {
    }
}
