/*
 * Contract for sources of output targets of type T, selected by zero, one, two or an array of
 * integer parameters, with getParamCount reporting how many a source takes.
 */
package beldetia.clustering.backend.oa;

import java.io.IOException;

public interface CreatePS<T> {

    public int getParamCount();

    public void setMaxParamCount(int n) throws IOException;

    public T getPS() throws IOException;

    public T getPS(int i) throws IOException;

    public T getPS(int i, int j) throws IOException;

    public T getPS(int[] param) throws IOException;

    public String getHelpString();

    public void close();
}
