/*
 * Builds a descriptor for a molecule by generating an ECFP from the factory's cfp setting and
 * wrapping the retrieved int array. When generation takes over a second, it is logged at info
 * level with the structure as SMILES.
 */
package beldetia.clustering.boundary;

import beldetia.descriptors.ECFP;
import beldetia.descriptors.FPRetriever;
import beldetia.struc.Molecule;

class ECFPImpl extends BinaryFPImpl {

    ECFPImpl(ECFPDFactory f) {
        super(f);
        if(log.isDebugEnabled())
            log.debug("ECFPImpl constructed. Factory: " + f.getClass().getName() + " cfg: " + f.getConfigString());
    }

    public CDescriptor constructDescriptor(Molecule m) {
        
        try {
            ECFP fp = new ECFP(((ECFPDFactory)f).cfp);

            long tbef = System.currentTimeMillis();

            fp.generate(m);

            long taft = System.currentTimeMillis();
            if(taft - tbef > 1000 && log.isInfoEnabled())
                log.info("FP generation took " + (taft - tbef) + " ms. Structure: " + m.toFormat("smiles"));

            int[] fpint = FPRetriever.getECFPFP(fp);
            // A null array becomes an exception, so the catch below logs it and returns null
            // rather than wrapping null in a descriptor.
            if(fpint == null)
                throw new NullPointerException("Fingerprint is null");

            return new CDescriptorImpl(fpint);
        } catch(Exception e) {
            if(log.isErrorEnabled()) {
                log.error("Exception constructing descripptor", e);
            }
            return null;
        }
    }
}
