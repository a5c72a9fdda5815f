/*
 * A streaming XML element that writes its start tag, attributes, children and end tag as soon as
 * each becomes known, rather than after the whole tree is built. The Updater owns a stack of nodes
 * on a shared Printer. On each ping it asks the top node to write what it can, pulls queued
 * children while that node is waiting, and pops nodes when they finish. Once a node's tag name is
 * written, every later change to it (an attribute, a child, a hint or close) pings the updater.
 * Output therefore follows tree order even while children are still being added.
 */
package beldetia.clustering.tools.simplexml.create;

import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic functionality:
 *  - ability to support attributes
 *  - added child checking (is closed node)
 */
public class SimpleXMLNode<S extends Printer> implements XMLNodeAdmin<S> {

    Log log = LogFactory.getLog(SimpleXMLNode.class);

    /**
     * The stream is set only when the Updater pushes this node, so nothing is written before that.
     */
    S s;

    boolean attributesDone = false;
    boolean childsDone = false;
    Pinger ping = null;

    /**
     * Once the name flag is set, the node is on the stack, and each mutation pings the updater;
     * the fully-written flag means the '>' is out, which rules out the short form.
     */
    boolean wrsTagOpenNameWritten = false;
    boolean wrsTagOpenFullyWritten = false;
    boolean wrsNodeWritten = false;
    boolean newline = false;

    String name = null;
    /**
     * attribs holds name and value in turn and is cleared once written. childs holds the queued
     * children not yet handed out, and passedchilds those already handed to the updater, which are
     * kept so close() still reaches them.
     */
    Vector<String> attribs = null;
    Vector<XMLNodeAdmin<S>> childs = null;
    Vector<XMLNodeAdmin<S>> passedchilds = null;

    public SimpleXMLNode(String name, boolean newline) {
        if(log.isDebugEnabled()) {
            log.debug( "["+name+"] Node constructed");
        }
        this.name = name;
        this.newline = newline;
    }

    public void addAttribute(String name, String value) {
        if(log.isTraceEnabled()) {
            log.trace( "["+getName()+"] Add attribute: "+name+"="+value);
        }
        // Once attributes are done, adding one throws; a node already on the stack pings so the
        // new attribute is written at once.
        if(attributesDone) {
            throw new UnsupportedOperationException( "addParam on closed node");
        }
        if(attribs == null) {
            attribs = new Vector();
        }
        attribs.add(name);
        attribs.add(value);
        if(wrsTagOpenNameWritten) {
            update();
        }
    }

    /**
     * Set the pinger called when new data arrives and node has interests for writing it
     */
    public void setPinger( Pinger ping ) {
        this.ping = ping;
    }

    /**
     * Add child node
     * @param child
     */
    public void addChild(XMLNode<S> child) {
        if(log.isTraceEnabled()) {
            log.trace( "["+name+"] Add child: "+child.getName());
        }
        // A child added before the attribute hint is only logged, and it is still queued normally.
        if(!attributesDone && log.isInfoEnabled()) {
            log.info("Child added before attributes done", new Throwable() );
        }
        if(childsDone) {
            throw new UnsupportedOperationException( "addChild on closed node");
        }
        if(childs == null) {
            childs = new Vector();
        }
        childs.add((XMLNodeAdmin<S>)child);
        if(wrsTagOpenNameWritten) {
            update();
        }
    }
    /**
     * Close node - eg. no childs/attributes can be added
     */
    public void close() {
        if(log.isTraceEnabled()) {
            log.trace( "["+this.getName()+"] close" );
        }
        // Both flags are set first, then handed-out and queued children are closed, so each can
        // write its end tag when reached; the final ping then drives the writing down the stack.
        attributesDone = true;
        childsDone = true;
        int i;
        if(passedchilds != null) {
            for( i = 0; i < passedchilds.size(); i++ ) {
                XMLNodeAdmin<S> n = passedchilds.get(i);
                n.close();
            }
        }
        if(childs != null) {
            for( i = 0; i < childs.size(); i++ ) {
                XMLNodeAdmin<S> n = childs.get(i);
                n.close();
            }
        }
        if(wrsTagOpenNameWritten) {
            update();
        }
    }
    /* ------------------------------------------------------------ *
     * XMLNodeAdmin
     * ------------------------------------------------------------ */

    /**
     * Indicate to the node that child can not be added anymore
     */
    public void hintChildsDone() {
        if(log.isTraceEnabled()) {
            log.trace( "["+getName()+"] hintChildsDone" );
        }
        childsDone = true;
        if(wrsTagOpenNameWritten) update();
    }
    public void hintAttributesDone() {
        if(log.isTraceEnabled()) {
            log.trace( "["+getName()+"] hintAttribsDone" );
        }
        attributesDone = true;
        if(wrsTagOpenNameWritten) update();
    }

    private void update() {
        if(ping!=null) {
            ping.ping();
        }
    }

    public XMLNodeAdmin<S> getNextChild() {
        // error - childs done and no child left to be given
        if(childsDone && childs.size()==0) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        // no more child yet, but more may come
        if(!childsDone && childs.size()==0) return null;

        // Children are handed out in the order they were added.
        XMLNodeAdmin c = childs.remove(0);
        if(passedchilds == null) {
            passedchilds = new Vector();
        }
        passedchilds.add(c);
        return c;
    }

    public updateState writeStream() {
        // Each loop pass makes one step of progress and continues, or returns the state that
        // blocks it. Example: a node with attribute a=1, no hints yet, gives "<x a="1"" and
        // writingTag; after close() it adds "/>" and writeFinished.
        while(true) {
        if(wrsNodeWritten) {
            return updateState.writeFinished;
        }
        // no written the opening
        if(!wrsTagOpenNameWritten) {
            wrsTagOpenNameWritten = true;
            if(newline) {
                s.println();
            }
            s.print('<');
            s.print(name);
            if(log.isTraceEnabled()) {
                log.trace("["+getName()+"] Tag open name written");
            }
            continue;
        }
        // attributes to write
        if(wrsTagOpenNameWritten && (attribs!=null) && (attribs.size()>0) ) {
            // The index also moves inside the body to read each value after its name, which relies
            // on attribs having an even size.
            for( int i = 0; i < attribs.size(); i++ ) {
                if(log.isTraceEnabled()) {
                    log.trace("["+getName()+"] Write attribute "+(attribs.get(i)));
                }
                s.print( ' ');
                s.print( attribs.get(i++) );
                s.print( '=' );
                s.print( '"' );
                s.print( StringEscapeUtils.escapeXml(attribs.get(i)) );
                s.print( '"' );
            }
            // Clearing lets attributes added later while the tag is still open be written on the
            // next call without repeats.
            attribs.clear();
            continue;
        }
        // attributes are not completed
        if(!attributesDone) {
            return updateState.writingTag;
        }
        // short form
        if(childsDone && (childs==null || childs.size()==0) && !wrsTagOpenFullyWritten ) {
            if(log.isTraceEnabled()) {
                log.trace("["+getName()+"] Write short close tag");
            }
            s.print( "/>" );
            wrsNodeWritten = true;
            continue;
        }
        // not short form, open tag not written yet
        if((childs!=null && childs.size()>0) && !wrsTagOpenFullyWritten ) {
            if(log.isTraceEnabled()) {
                log.trace("["+getName()+"] Finish opening tag");
            }
            s.print( '>' );
            wrsTagOpenFullyWritten = true;
            continue;
        }
        // no childs yet, but more may come
        if(!wrsTagOpenFullyWritten) {
            return updateState.writingTag;
        }
        // A node with the newline flag gets a line break before its end tag, and every end tag is
        // followed by a line break.
        if(wrsTagOpenFullyWritten && childsDone && childs.size()==0) {
            if(newline)
                s.println();
            if(log.isTraceEnabled()) {
                log.trace("["+getName()+"] Write closing tag");
            }
            s.println("</"+name+">");
            wrsNodeWritten = true;
            continue;
        }
        if(wrsTagOpenFullyWritten && (!childsDone || childs.size()!=0)) {
            if(log.isTraceEnabled()) {
                log.trace("["+getName()+"] Waiting for child");
            }
            return updateState.waitingForChild;
        }
        throw new UnsupportedOperationException("Internal state error "+wrsTagOpenFullyWritten+" "+wrsTagOpenNameWritten);
        }
    }

    public String getName() {
        return name;
    }

    public void setStream( S stream ) {
        s = stream;
    }

    // createXML
    public static XMLNode createXML( final Printer ps, String rootNodeName ) {
        // The XML declaration is printed before the first ping, so it comes ahead of the root tag;
        // closing the returned root writes all end tags and then closes the printer through the
        // callback.
        SimpleXMLNode<Printer> root = new SimpleXMLNode(rootNodeName, true);

        Updater<Printer> updater = new Updater(root, ps);
        updater.setClosedCallback( new Pinger() {
            public void ping() {
                ps.close();
            }
        } );
        ps.print( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
        updater.ping();
        return root;
    }

    /**
     * Drives the writing for one tree: the top node writes what it can, a waiting node supplies
     * its next child to push, and a finished node is popped.
     */
    public static class Updater<S> implements Pinger {
        Log log = LogFactory.getLog(Updater.class);

        XMLNodeAdmin<S> root;
        S stream;
        Vector<XMLNodeAdmin<S>> stack;
        Pinger closedCallback = null;
        /**
         * The flag makes pings that arrive while a write pass is running return at once, so the
         * stack is never walked twice at the same time.
         */
        boolean pinging = false;

        public Updater(XMLNodeAdmin<S> root, S stream) {
            if(log.isDebugEnabled()) {
                log.debug("Constructed. Root name: "+root.getName());
            }
            this.root = root;
            this.stream = stream;
            stack = new Vector<XMLNodeAdmin<S>>();
            addToStack( root );
        }

        void addToStack( XMLNodeAdmin<S> item ) {
            // Each node gets its pinger and stream only when pushed, so nodes attach to the stream
            // one by one as they are reached.
            item.setPinger( this );
            item.setStream( stream );
            stack.add(item);
        }

        /**
         * Will be called if writing done
         */
        public void setClosedCallback(Pinger closedCallback) {
            this.closedCallback = closedCallback;
        }

        public void ping() {
            if(pinging) return;
            pinging = true;
            writeStack();
            pinging = false;
        }
        void writeStack() {
            if(log.isTraceEnabled()) {
                log.trace("Ping");
            }
            boolean newLoop = true;
            while(newLoop) {
                newLoop = false;
                if(stack.size()==0) {
                    return;
                }
                XMLNodeAdmin<S> tos = stack.lastElement();
                updateState state = tos.writeStream();
                if(log.isTraceEnabled()) {
                    log.trace("TOS: "+tos.getName()+" state: "+state);
                }
                // writingTag has no case, so the pass stops until the blocked node pings again.
                switch(state) {
                    case writeFinished:
                        stack.remove(stack.size()-1);
                        newLoop = true;
                        // When the root is popped, the closed callback runs once and the pass
                        // ends.
                        if(stack.size()==0) {
                            if(closedCallback!=null) {
                                closedCallback.ping();
                            }
                            return;
                        }
                        break;
                    case waitingForChild:
                        XMLNodeAdmin<S> child = tos.getNextChild();
                        // A null child means none is queued yet, so the pass stops until addChild
                        // or close pings again.
                        if(child != null) {
                            addToStack(child);
                            newLoop = true;
                        }
                        break;
                }
            }
        }
    }
}
