/*
 * Builds a descriptor for a molecule by generating a ChemicalFingerprint from the factory's cfp
 * setting and wrapping the retrieved int array. When generation takes over a second, it is logged
 * at info level with the structure as SMILES. Any exception is logged at error level and yields
 * null instead of being thrown.
 */
package beldetia.clustering.boundary;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.FPRetriever;
import beldetia.struc.Molecule;

class CFPImpl extends BinaryFPImpl {

    CFPImpl(CFPDFactory f) {
        super(f);
        if(log.isDebugEnabled())
            log.debug("CFPImpl constructed. Factory: " + f.getClass().getName() + " cfg: " + f.getConfigString());
    }

    public CDescriptor constructDescriptor(Molecule m) {
        
        try {
            ChemicalFingerprint fp = new ChemicalFingerprint(((CFPDFactory)f).cfp);

            long tbef = System.currentTimeMillis();

            fp.generate(m);

            long taft = System.currentTimeMillis();
            if(taft - tbef > 1000 && log.isInfoEnabled())
                log.info("FP generation took " + (taft - tbef) + " ms. Structure: " + m.toFormat("smiles"));

            return new CDescriptorImpl(FPRetriever.getFP(fp));
        } catch(Exception e) {
            if(log.isErrorEnabled()) {
                log.error("Exception constructing descriptor", e);
            }
            // Callers must handle a null descriptor for failed molecules.
            return null;
        }
    }
}
