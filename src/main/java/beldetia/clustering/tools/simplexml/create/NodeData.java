/*
 * A leaf node that writes all of its output in one writeStream call. It writes an optional leading
 * line break, then one of three forms: <name attrs>data</name>, <name attrs/> when there is no
 * data, or the bare data when there is no name. Data can be wrapped in CDATA but is otherwise
 * printed unescaped; attribute values are escaped. Attributes can be supplied only through the
 * constructor, and children are refused.
 */
package beldetia.clustering.tools.simplexml.create;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * NodeData - (for examples)
 *      <p>        - open attribs - close attribsopentag - No Child
 *    s text
 *      </p>       - close tag
 */
public class NodeData<S extends Printer> implements XMLNodeAdmin<S> {

    /**
     * A null data gives the self-closing form, and a null name gives bare text; cdata wraps the
     * text and newline prints a line break first.
     */
    String data;
    String name;
    boolean cdata;
    boolean newline;

    S stream = null;

    /**
     * At least one of data and name must be non-null, or a NullPointerException is thrown.
     */
    public NodeData(String data, String name, boolean cdata, boolean newline) {
        if(name==null && data==null) {
            throw new NullPointerException();
        }
        this.data = data;
        this.cdata = cdata;
        this.name = name;
        this.newline = newline;
    }
    String[] attrNames = null;
    String[] attrValues = null;
    
    /**
     * attrNV holds name/value pairs in turn; with no data and newline set, the result is a line
     * break followed by <name …/>.
     */
    public NodeData(String name, String[] attrNV) {
        if(name==null) {
            throw new NullPointerException();
        }
        this.name = name;
        data = null;
        cdata = false;
        newline = true;
        if(attrNV!=null) {
            // The pair count rounds down, so a trailing odd element is dropped: {"a","1","b"}
            // gives just a="1".
            attrNames = new String[ attrNV.length/2 ];
            attrValues = new String[ attrNames.length ];
            for( int i = 0; i < attrNames.length; i++ ) {
                attrNames[i] = attrNV[2*i];
                attrValues[i] = attrNV[2*i+1];
            }
        }
    }

    /**
     * Attributes after construction and children are not supported.
     */
    public void addAttribute(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public void addChild(XMLNode<S> child) {
        throw new UnsupportedOperationException();
    }

    public void close() {
    }

    public String getName() {
        if(name!=null) return name;
        return "***UNNAMED***";
    }

    /* ------------------------------------------------------------ *
     * XMLNodeAdmin
     */

    public void setStream( S stream ) {
        this.stream = stream;
    }

    /**
     * The pinger is ignored because this node never needs to wake the updater; it finishes in a
     * single call.
     */
    public void setPinger( Pinger pinger ) {
    }

    public void hintAttributesDone() {
    }

    public void hintChildsDone() {
    }

    /**
     * stream must already be set, which the Updater does when it pushes the node, so the output
     * appears only once the node reaches the top of the stack.
     */
    public updateState writeStream() {
        if(data == null && name==null) {
            throw new UnsupportedOperationException();
        }
        if(newline) {
            stream.println();
        }
        if(name!=null) {
            stream.print('<');
            stream.print(name);
            if(attrNames!=null) {
                for( int i = 0; i < attrNames.length; i++ ) {
                    stream.print(' ');
                    stream.print(attrNames[i]);
                    stream.print('=');
                    stream.print('"');
                    // Attribute values are escaped with escapeXml; the text below is not.
                    stream.print(StringEscapeUtils.escapeXml(attrValues[i]));
                    stream.print('"');
                }
            }
            if(data==null) {
                stream.print( "/>" );
            } else {
                stream.print('>');
            }
        }
        if(data != null) {
            if(cdata) {
                stream.print("<![CDATA[");
            }
            stream.print(data);
            if(cdata) {
                stream.print("]]>");
            }
        }
        if(name!=null && data!=null) {
            stream.print( "</" );
            stream.print( name );
            stream.print( '>' );
        }

        data = null;
        return updateState.writeFinished;
    }

    public XMLNodeAdmin<S> getNextChild() {
        throw new UnsupportedOperationException();
    }
}
