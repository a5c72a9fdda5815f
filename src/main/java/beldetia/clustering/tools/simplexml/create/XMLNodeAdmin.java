/*
 * Extends XMLNode with setup of a stream of type S and a ping callback, plus stepwise writing and
 * child access.
 */
package beldetia.clustering.tools.simplexml.create;

public interface XMLNodeAdmin<S> extends XMLNode<S> {

    public enum updateState {writingTag, waitingForChild, writeFinished};

    public void setStream( S stream );
    public void setPinger( Pinger pinger );

    /**
     * Returns whether the node is writing its tag, waiting for a child, or finished.
     */
    public updateState writeStream();

    public XMLNodeAdmin<S> getNextChild();

    public interface Pinger {
        public void ping();
    };

}
