package beldetia.clustering.calculations;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.util.RandomAccess;
import beldetia.struc.Molecule;

public interface SimpleDiverseSubsetSelection {

    /**
     * Add a molecule to the data set of potential candidates
     * <br/><br/>
     * Typical use of the API is the following:
     *<pre>
     * SimpleDiverseSubsetSelection sel = getImplementation();
     * sel.addMolecule(m1);
     * sel.addMolecule(m2);
     * ...
     * sel.addMolecule(mn);
     *
     * Molecule[] diverse = sel.getDiverseSubset(n);
     *</pre>
     * <br/><br/>
     * Please note that calculations are possibly carried out in
     * each call of addMolecule().
     * @param m molecule to be added
     */
    void addMolecule(Molecule m);

    /**
     *
     * @return size of the candidate set
     */
    int size();
    Molecule get(int i);

    boolean isGetSupported();
    Molecule[] getDiverseSubset(int n);
    int[] getDiverseSubsetIndices(int n);
    String getShortName();
    String getName();
    void setAlternativeDataSource(ComparableDescriptor desc,
                                  RandomAccess<Molecule> mols,
                                  RandomAccess<CDescriptor> descs);
}
