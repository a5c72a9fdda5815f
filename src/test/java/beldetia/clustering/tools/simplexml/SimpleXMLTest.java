package beldetia.clustering.tools.simplexml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.clustering.tools.simplexml.create.NodeData;
import beldetia.clustering.tools.simplexml.create.PrinterPrintWriter;
import beldetia.clustering.tools.simplexml.create.SimpleXMLNode;
import beldetia.clustering.tools.simplexml.create.XMLNode;
import beldetia.clustering.tools.simplexml.parse.Callback;
import beldetia.clustering.tools.simplexml.parse.SimpleNode;
import beldetia.clustering.tools.simplexml.parse.SimpleParser;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Writing and reading the small XML documents (wrstat xml, descriptor configurations).
 */
public class SimpleXMLTest {

    @Test
    public void parserOpensAndClosesTagsWithAttributes() {
        final StringBuilder events = new StringBuilder();
        SimpleParser p = new SimpleParser(new Callback() {
            public void nodeOpened(SimpleNode node, SimpleNode parent) {
                events.append("<" + node.getName());
            }

            public void nodeClosed(SimpleNode node, SimpleNode parent) {
                events.append(">" + node.getName() + "=" + node.getData() + ";");
            }

            public void error(String message) {
                events.append("!" + message);
            }
        });
        p.lineRead("<cfparams version=\"1\"><e x=\"2\"/></cfparams><metric>euclid</metric>");
        p.eof();
        assertEquals("<cfparams<e>e=null;>cfparams=null;<metric>metric=euclid;", events.toString());
    }

    @Test
    public void attributeValuesAreEscaped() {
        StringWriter sw = new StringWriter();
        XMLNode root = SimpleXMLNode.createXML(new PrinterPrintWriter(new PrintWriter(sw)), "r");
        root.addAttribute("a", "x\"&<y");
        root.hintAttributesDone();
        root.addChild(new NodeData("n", new String[]{"b", "1\"2"}));
        root.close();
        String xml = sw.toString();
        assertTrue(xml, xml.contains("<r a=\"x&quot;&amp;&lt;y\">") && xml.contains("<n b=\"1&quot;2\"/>"));
    }
}
