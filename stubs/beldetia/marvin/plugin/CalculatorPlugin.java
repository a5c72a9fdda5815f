/*
 * Stand-in for the maker's calculator plugin base class (beldetia.marvin.plugin,
 * not available): the plugin API that BemisMurcko.CalculatorFrameworkReduction
 * drives. JKlustor ships no plugin; a host program hands one in.
 */
package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

public abstract class CalculatorPlugin {

    public abstract void standardize(Molecule m);

    public abstract void setMolecule(Molecule m) throws Exception;

    public abstract void run() throws Exception;

    public abstract Molecule getResultMolecule() throws Exception;
}
