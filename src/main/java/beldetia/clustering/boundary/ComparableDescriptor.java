/*
 * Contract for a descriptor type: build one from a molecule, compare two by distance, equality or
 * containment, and convert to and from strings. Its Factory creates instances from a configuration
 * string and supplies the matching linear form.
 */
package beldetia.clustering.boundary;

import beldetia.struc.Molecule;

public interface ComparableDescriptor {
    public CDescriptor constructDescriptor(Molecule m);
    public double calcDistance(CDescriptor m1, CDescriptor m2);
    public boolean contains(CDescriptor outer, CDescriptor inner);
    public boolean equals(CDescriptor m1, CDescriptor m2);
    public CDescriptor parseString(String s);
    public String toString(CDescriptor desc);
    public String toHumanReadableString(CDescriptor desc);
    public Factory getFactory();

    public static interface Factory {
        public ComparableDescriptor getDescriptor(String cfg);
        public LinearDescriptor getLinearDescriptor();
        public String getConfigString();
        public String getSummaryString();
    }
}
