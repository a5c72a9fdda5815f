package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.HC;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.util.RandomAccess;

import java.io.IOException;

/**
 * Given an formatting/conversion parameter this returns a class that can
 * transform an object to another
 */
public interface FormatFactory<R, I> {
    /**
     * OAWrClus treats a null result as an unknown format, and passes null itself when no format is
     * named.
     */
    abstract public Format construct(String f);

    /**
     * Get print stream wrapper that can handle file naming convention 
     * @param fname
     * @return 
     */
    abstract public CreatePS getPS(String fname);

    abstract public OutputAction createOutputAction(Class oafc, String s) throws OAException;

    abstract public Class[] getActions();

    abstract public Class getAction(String s) throws OAException;

    abstract public OutputAction createOutputAction(Class oafc) throws OAException;

    abstract public void setLeavesRequired();

    abstract public boolean isLeavesStored();

    abstract public void setStoreDescriptors();

    abstract public boolean isDescriptorsStored();
    
    abstract public HC.RetrieveDescriptor getRetrieveLeaveDescriptor();

    abstract public void setStoreRawInput();

    abstract public boolean isRawStored();
    
    abstract public HC.RetrievePropertyObject<R> getRetrieveLeaveRaw();

    abstract public void setStoreIntermediate();

    abstract public HC.RetrievePropertyObject<I> getRetrieveLeaveIntermediate();

    abstract public boolean isIntermediateStored();
    
    abstract public ComparableDescriptor getDescriptor();

    abstract public HC constructHC(int dim);

    abstract public IteratorWithException<R, IOException> iterateInputs();
    
    abstract public IteratorWithException<IteratorWithException<R, IOException>, IOException> iterateMultipleInputs();
    
    abstract public void setBatchSize(int batchSize);
    
    abstract public int getBatchSize();
    
    abstract public void addRawDecorator(HC.Callback<R> cb);
    
    abstract public RandomAccess<CDescriptor> getLeaveDescriptors();

}
