/*
 * Builds the chemical-fingerprint descriptor from a small XML-like config string. SimpleParser
 * feeds node events to ParseCFG, which records a parameter file path, inline parameter XML and a
 * metric name. createDescriptor turns these into CFParameters, sets the inherited metric m that
 * CFPImpl's distance methods switch on, and builds the summary and a canonical config string.
 * getDescriptor caches the first successful descriptor, so later calls return it whatever cfg they
 * pass. getLinearDescriptor returns null until that has happened.
 */
package beldetia.clustering.boundary;

import beldetia.clustering.tools.simplexml.parse.Callback;
import beldetia.clustering.tools.simplexml.parse.SimpleNode;
import beldetia.clustering.tools.simplexml.parse.SimpleParser;
import beldetia.descriptors.CFParameters;

import java.io.File;
import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CFPDFactory
        extends BinaryFPFactory {

    Log log = LogFactory.getLog(CFPDFactory.class);

    String cfg = null;
    String summary = null;
    CFParameters cfp = null;
    CFPImpl lastdesc = null;

    public CFPDFactory() {
        if(log.isDebugEnabled())
            log.debug("Factory constructed.");
    }

    /**
     * Parse errors, an unknown metric name or a failing CFParameters constructor are logged and
     * give null. lastdesc then stays null, so the next call tries again.
     */
    public ComparableDescriptor getDescriptor(String cfg) {
        try {
            if(lastdesc == null)
                lastdesc = createDescriptor(cfg);
            return lastdesc;
        } catch(Exception e) {
            if(log.isErrorEnabled())
                log.error("Exception parsing cfg " + cfg, e);
            return null;
        }
    }
    
    public LinearDescriptor getLinearDescriptor() {
        return lastdesc;
    }

    CFPImpl createDescriptor(String cfg)
            throws ParseException {
        if(log.isDebugEnabled())
            log.debug("getDescriptor() called; cfg: " + cfg);
        ParseCFG p = new ParseCFG();
        SimpleParser pars = new SimpleParser(p);
        // With a null config nothing is parsed, so all ParseCFG fields stay null and the defaults
        // below apply.
        if(cfg == null) {
            this.cfg = "";
        } else {
            pars.lineRead(cfg);
            pars.eof();
        }
        // The source is chosen in this order: a file path first, then inline XML, then default
        // parameters.
        if(p.cfparamsfile != null) {
            if(log.isTraceEnabled())
                log.trace("Initialize CFParameters from file " + p.cfparamsfile);
            File f = new File(p.cfparamsfile);
            cfp = new CFParameters(f);
        } else
        if(p.cfparamsxml != null) {
            if(log.isTraceEnabled())
                log.trace("Initialize CFParameters from XML content " + p.cfparamsxml);
            cfp = new CFParameters(p.cfparamsxml);
        } else {
            if(log.isTraceEnabled())
                log.trace("Initialize default CFParameters");
            cfp = new CFParameters();
        }
        summary = "Chemical fingerprint; metric: ";
        if(p.metric == null) {
            if(log.isTraceEnabled())
                log.trace("Default: ");
            m = BinaryFPImpl.metrics.tanimoto;
            summary += "default ";
        } else {
            // valueOf needs the exact, case-sensitive enum constant name. Any other name throws
            // IllegalArgumentException, which getDescriptor catches.
            m = BinaryFPImpl.metrics.valueOf(p.metric);
            summary += p.metric + " ";
        }
        summary += m.toString();
        summary += " | CFP length=" + cfp.getLength() + "; CFP bitCount=" + cfp.getBitCount() + "; CFP bondCount=" + cfp.getBondCount();
        // The stored config is rebuilt from the parsed values, so unrecognised content is dropped.
        // Example: metric manhattan with no parameters gives
        // "<cfparams></cfparams><metric>manhattan</metric>".
        this.cfg = p.toString();
        return new CFPImpl(this);
    }

    public String getConfigString() {
        return cfg;
    }

    public String getSummaryString() {
        return summary;
    }

    /**
     * pos is the parse state: 0 at top level, 1 inside cfparams, 2 inside metric.
     */
    class ParseCFG implements Callback {
        String cfparamsfile = null;
        String cfparamsxml = null;
        String metric = null;
        int pos = 0;

        public void nodeOpened(SimpleNode node, SimpleNode parent) {
            if(log.isTraceEnabled())
                log.trace("nodeOpened. node: " + node.getName() + " nodedata: " + node.getData() + " parent: " + ((parent == null)?"null":parent.getName()));
            // Only top-level openings are checked. Nested openings inside cfparams or metric pass
            // unchecked.
            switch(pos) {
                case 0:
                    if(parent != null)
                        throw new UnsupportedOperationException("node: " + node.getName() + " parent: " + parent.getName());
                    if(node.getName().equals("cfparams")) {
                        pos = 1;
                    } else if(node.getName().equals("metric")) {
                        pos = 2;
                    } else
                        throw new UnsupportedOperationException("Unknown tag: " + node.getName());
                    break;
            }
        }

        /**
         * In state 1, closing configfile or xmlparameters stores its text. Closing any other node,
         * normally cfparams itself, returns to top level. A close at top level throws.
         */
        public void nodeClosed(SimpleNode node, SimpleNode parent) {
            if(log.isTraceEnabled())
                log.trace("nodeClosed. node: " + node.getName() + " nodedata: " + node.getData() + " parent: " + ((parent == null)?"null":parent.getName()));
            switch(pos) {
                case 0:
                    throw new UnsupportedOperationException();
                case 1:
                    if(node.getName().equals("configfile"))
                        cfparamsfile = node.getData();
                    else if(node.getName().equals("xmlparameters"))
                        cfparamsxml = node.getData();
                    else
                        pos = 0;
                    break;
                // The metric element's text is taken when it closes, which ends state 2.
                case 2:
                    metric = node.getData();
                    pos = 0;
            }
        }

        /**
         * Writes the file path in preference to inline XML, matching the precedence in
         * createDescriptor.
         */
        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append("<cfparams>");
            if(cfparamsfile != null) {
                b.append("<configfile>");
                b.append(cfparamsfile);
                b.append("</configfile>");
            } else
            if(cfparamsxml != null) {
                b.append("<xmlparameters>");
                b.append(cfparamsxml);
                b.append("</xmlparameters>");
            }
            b.append("</cfparams>");
            if(metric != null) {
                b.append("<metric>");
                b.append(metric);
                b.append("</metric>");
            }
            return b.toString();
        }

        /**
         * Parser errors become unchecked exceptions, which getDescriptor catches and logs.
         */
        public void error(String msg) {
            throw new UnsupportedOperationException("Error parsing config: " + msg);
        }
    }
}
