/*
 * Builds an HTML 4.01 Transitional page and streams it to a Printer while it is still being
 * assembled. The constructor prints the doctype, writes html and a head holding the title and an
 * optional stylesheet link, then opens body. Later calls append headings, paragraphs, raw text and
 * tables to body. Tables come back as TablePrinter objects, and rows as TableRow objects. A node
 * reaches the printer only once every earlier sibling has been closed, so later content waits in
 * memory until then. close() on this creator closes everything that is still open.
 */
package beldetia.clustering.tools.simplexml.create;

/**
 * Functionality:
 *  - Body
 *      - h1 text
 *      - h2 text
 *      - p text
 *      - text
 *  - Tables
 *
 * terminology:
 *  - row - 1D
 *  - column - 1D
 *  - cells - 2D
 *
 */
public class HTMLCreator {

    /**
     * def adds no align attribute, and each other value is written as an align attribute spelled
     * like its name.
     */
    public enum HAlign {def,   left,    center,    right};

    XMLNode root;
    /**
     * body stays open after the constructor, every content method appends to it, and it is closed
     * only through root in close().
     */
    XMLNode body;
    public HTMLCreator( String title, String css, Printer ps ) {
        SimpleXMLNode<Printer> root = new SimpleXMLNode<Printer>("html", true);
        this.root = root;
        root.hintAttributesDone();
        // The updater keeps the stack of nodes being written and is pinged whenever one of them
        // changes; its closed callback fires once the stack empties after the html end tag.
        SimpleXMLNode.Updater<Printer> updater = new SimpleXMLNode.Updater<Printer>(root, ps);
        updater.setClosedCallback( new XMLNodeAdmin.Pinger() {
            public void ping() {
                closed();
            }
        } );
        // The doctype goes straight to the printer before the first ping, so it comes ahead of
        // "<html".
        ps.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        // This first ping writes only "<html"; with no child queued yet, the open tag stays
        // unfinished until head is added.
        updater.ping();

            XMLNode head;
            head = new SimpleXMLNode<Printer>("head", true);
            // Attributes are marked done before the node is added, so its open tag can be finished
            // as soon as a child arrives.
            head.hintAttributesDone();
            root.addChild( head );
                // The title is written inline and unescaped, as <title>…</title>.
                head.addChild(new NodeData<Printer>(title, "title", false, false) );
            if(css!=null) {
                XMLNode cssl = new SimpleXMLNode<Printer>("link", true);
                cssl.addAttribute("href", css);
                cssl.addAttribute("rel", "stylesheet");
                cssl.addAttribute("type", "text/css");
                cssl.hintAttributesDone();
                head.addChild(cssl);
                // Closing the link, which has no children, makes it come out in short form, e.g.
                // <link href="…" rel="stylesheet" type="text/css"/>.
                cssl.close();
            }
            // Closing head writes </head> and lets root go on to its next queued child, body.
            head.close();

        body = new SimpleXMLNode<Printer>( "body", true );
        body.hintAttributesDone();
        root.addChild(body);

    }

    /**
     * Invoked by the updater once the html end tag is written and the stack is empty; the body
     * does nothing further.
     */
    public void closed() {
    }

    /**
     * The text is printed as given, not escaped, so markup and entities in s pass through; the
     * element has no leading line break.
     */
    public void tag(String tag, String s) {
        body.addChild( new NodeData( s, tag, false, false ) );
    }

    public void p(String s) {
        tag( "p", s );
    }

    /**
     * With a null tag name, NodeData writes only the raw text.
     */
    public void text(String s) {
        body.addChild( new NodeData( s, null, false, false ) );
    }

    public void h1(String s) {
        tag( "h1", s );
    }

    public void h2(String s) {
        tag( "h2", s );
    }

    public interface TablePrinter {
        public TableRow row();
        public void close();
    }

    public TablePrinter table() {
        return table(HAlign.def);
    }

    public TablePrinter table( HAlign halign ) {
            return table(halign, null);
    }
    
    public TablePrinter table( HAlign halign, String width ) {
        final XMLNode table = new SimpleXMLNode<Printer>("table", true);
        table.addAttribute("border", "0");
        switch(halign) {
            case center:
                table.addAttribute("align", "center");
                break;
            case left:
                table.addAttribute("align", "left");
                break;
            case right:
                table.addAttribute("align", "right");
                break;
        }
        // The width attribute is added only when it is non-null and non-empty; border="0" is
        // always set.
        if(width!=null && width.length()>0) {
            table.addAttribute("width", width);
        }
        table.hintAttributesDone();
        // Every attribute is in place before the table is added, so nothing waits on it; if an
        // earlier body child is still open, the table stays queued until that child closes.
        body.addChild(table);
        return new TablePrinter() {

            public TableRow row() {
                return row("tr");
            }
            
            TableRow row(String n) {
                // Each row is appended to the table at once, but its cells reach the printer only
                // after the earlier rows have been closed.
                final XMLNode row = new SimpleXMLNode<Printer>(n, true);
                row.hintAttributesDone();
                table.addChild(row);
                return new TableRow() {
                    public void cell(String c) {
                        // When c is null, NodeData has only a name and writes a self-closing
                        // <td/>.
                        row.addChild(new NodeData<Printer>(c, "td", false, false));
                    }

                    public void cell(int colspan, int rowspan, HAlign halign, String tagname, String cl, String c) {
                        // The cell has no leading line break and is added before its attributes
                        // exist; added attributes stay pending until hintAttributesDone. Example:
                        // cell(2, 1, center, "x") yields <td align="center" colspan="2">x</td>.
                        XMLNode cell = new SimpleXMLNode<Printer>(tagname, false);
                        row.addChild(cell);
                        if(halign!=null && halign!=HAlign.def) {
                            String as = null;
                            switch(halign) {
                                case center: as = "center"; break;
                                case left: as = "left"; break;
                                case right: as = "right"; break;
                            }
                            cell.addAttribute( "align", as );
                        }
                        if(cl!=null) {
                            // cl, when non-null, becomes the id attribute; ecell passes the fixed
                            // value "nobg".
                            cell.addAttribute("id", cl);
                        }
                        // Span values of 1 or less are left out, so only real spans appear.
                        if(rowspan>1) {
                            cell.addAttribute( "rowspan", ""+rowspan);
                        }
                        if(colspan>1) {
                            cell.addAttribute( "colspan", ""+colspan);
                        }
                        cell.hintAttributesDone();
                        // A null c becomes &nbsp; so the cell always has content; the text is not
                        // escaped.
                        cell.addChild(new NodeData<Printer>(c==null ? "&nbsp;" : c, null, false, false));
                        // Closing writes </td> and a line break, and hands control back to the
                        // row.
                        cell.close();
                    }

                    public void cell(HAlign halign, String c) {
                        cell( 1, 1, halign, "td", null, c );
                    }

                    public void hcell(HAlign halign, String c) {
                        cell( 1, 1, halign, "th", null, c );
                    }

                    public void cell(int colspan, int rowspan, HAlign halign, String c) {
                        cell( colspan, rowspan, halign, "td", null, c );
                    }

                    public void hcell(int colspan, int rowspan, HAlign halign, String c) {
                        cell( colspan, rowspan, halign, "th", null, c );
                    }
                    public void ecell(int colspan, int rowspan, HAlign halign, String c) {
                        cell( colspan, rowspan, halign, "td", "nobg", c );
                    }
                    public void hcell(String c) {
                        row.addChild(new NodeData<Printer>(c, "th", false, false));
                    }

                    // Writes </tr>; rows added after this one stay queued until it is closed.
                    public void close() {
                        row.close();
                    }
                };
            }

            public void close() {
                // Closing the table also closes its handed-out and queued rows, which lets its end
                // tag be written.
                table.close();
            }
        };
    }

    public interface TableRow {
        public void cell(String c);

        public void cell(HAlign halign, String c);

        /** empty cell - using as highlight **/
        public void ecell(int colspan, int rowspan, HAlign halign, String c);

        public void hcell(String c);

        public void hcell(HAlign halign, String c);

        public void cell(int colspan, int rowspan, HAlign halign, String c);

        public void hcell(int colspan, int rowspan, HAlign halign, String c);

        public void close();
    }

    /**
     * The close cascades through every open descendant, so all end tags are written and the
     * updater then calls closed().
     */
    public void close() {
        root.close();
    }
}
