package beldetia.clustering.backend.oa;

/**
 * Iterator type that can throw some exception. 
 * Normal Iterators can't be used since an expcetion can happen that is
 * checked and thus can't be thrown
 */
public interface IteratorWithException<T, E extends Exception> {
    T next() throws E;
    
    boolean hasNext() throws E;

    void remove();
}
