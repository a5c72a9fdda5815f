/*
 * Renders chemical clustering output as SDF records or tab-separated SMILES lines, depending on
 * the format chosen at construction. setClustor caches the clustor and its two
 * cluster-representative retrievers, while leaf retrievers come from the factory. getLeaf formats
 * one member entity of a group, and getCluster formats a group's representative. Both methods tag
 * output with the group id and group size.
 */
package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityGroup;
import beldetia.clustering.backend.HC;
import beldetia.struc.Molecule;

public class ChemFormat implements Format<String> {

    @Override
    public String toString() {
        switch (f) {
            case sdf:
                return "sdf";
            case smiles:
                return "smiles";
        }
        return null;
    }

    @Override
    public String getHelpString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    private HC.RetrievePropertyObject<String> crsmi = null;
    private HC.RetrievePropertyObject<Molecule> crmol = null;
    /**
     * Chooses which branch getLeaf and getCluster take: sdf or smiles.
     */
    private format f;
    private ChemFormatFactory ff;
    private Clustor c;

    /**
     * Call this before getCluster, and before getLeaf in sdf mode, because those read c, crsmi and
     * crmol, which start out null.
     */
    @Override
    public void setClustor(Clustor c) {
        crsmi = c.getClusterRepresentantIntermediate();
        crmol = c.getClusterRepresentantRaw();
        this.c = c;
    }

    enum format {

        smiles, sdf
    };

    ChemFormat(ChemFormatFactory ff, format f) {
        this.f = f;
        this.ff = ff;
    }

    @Override
    public String getLeaf(int id, EntityGroup g, Entity e) {
        // Leaf retrievers are fetched from the factory on each call, unlike the cluster retrievers
        // that setClustor caches.
        HC.RetrievePropertyObject<String> lsmi = ff.getRetrieveLeaveIntermediate();
        HC.RetrievePropertyObject<Molecule> lmol = ff.getRetrieveLeaveRaw();

        switch (f) {
            case sdf:
                Molecule rm = lmol.getPropertyObject(e);
                // The name and tags are written to the cloneMolecule result, not to the retrieved
                // molecule.
                rm = rm.cloneMolecule();
                rm.setName("" + id);

                // Keys are prefixed by the clustor's short name, so a short name X gives
                // BELDETIA.X.CLUSTERID.
                rm.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERID", "" + id);
                rm.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERSIZE", "" + g.size());
                rm.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERSMILES", crsmi.getPropertyObject(g.properties()));

                return rm.toFormat("sdf");
            case smiles:
                String msmi = lsmi.getPropertyObject(e);
                // For example, SMILES CCO with id 3 and group size 5 gives "CCO\tGID: 3 GSIZE: 5"
                // plus a newline.
                String ret = msmi + "\tGID: " + id + " GSIZE: " + g.size() + "\n";
                return ret;
        }
        return null;
    }

    @Override
    public String getCluster(EntityGroup g) {
        // Uses the group's own index as the id.
        return getCluster(g.getIndex(), g);
    }

    @Override
    public String getCluster(int id, EntityGroup g) {
        // Fetched before the switch because both branches use it.
        String smi = crsmi.getPropertyObject(g.properties());

        switch (f) {
            case sdf:
                Molecule m = crmol.getPropertyObject(g.properties());
                m = m.cloneMolecule();

                m.setName("" + id);
                m.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERID", "" + id);
                m.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERSIZE", "" + g.size());
                m.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERSMILES", smi);
                return m.toFormat("sdf");
            case smiles:
                String ret = smi + "\tID: " + id + " SIZE: " + g.size() + "\n";
                return ret;
        }
        return null;
    }
}
