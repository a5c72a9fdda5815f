/*
 * Builds the ECFP descriptor from a small XML-like config string. SimpleParser passes node events
 * to ParseCFG, which collects a parameter file path, inline parameter XML and a metric name.
 * createDescriptor converts these into ECFPParameters, stores the inherited metric m that
 * ECFPImpl's distance methods switch on, and records a summary and a canonical config string.
 * getDescriptor keeps the first descriptor it builds and returns it on later calls whatever their
 * cfg. getLinearDescriptor gives null until then.
 */
package beldetia.clustering.boundary;

import beldetia.clustering.tools.simplexml.parse.Callback;
import beldetia.clustering.tools.simplexml.parse.SimpleNode;
import beldetia.clustering.tools.simplexml.parse.SimpleParser;
import beldetia.descriptors.ECFPParameters;

import java.io.File;
import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ECFPDFactory
        extends BinaryFPFactory {

    Log log = LogFactory.getLog(ECFPDFactory.class);

    String cfg = null;
    String summary = null;
    ECFPParameters cfp = null;
    ECFPImpl lastdesc = null;

    public ECFPDFactory() {
        if(log.isDebugEnabled())
            log.debug("Factory constructed.");
    }

    /**
     * Failures while parsing, resolving the metric or reading parameters are logged and give null.
     * lastdesc stays null, so a later call rebuilds.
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

    ECFPImpl createDescriptor(String cfg)
            throws ParseException {
        if(log.isDebugEnabled())
            log.debug("getDescriptor() called; cfg: " + cfg);
        ParseCFG p = new ParseCFG();
        SimpleParser pars = new SimpleParser(p);
        // A null config skips parsing, leaving every ParseCFG field null so that defaults are
        // used.
        if(cfg == null) {
            this.cfg = "";
        } else {
            pars.lineRead(cfg);
            pars.eof();
        }
        // A file path takes precedence over inline XML, and inline XML takes precedence over
        // default parameters.
        if(p.cfparamsfile != null) {
            if(log.isTraceEnabled())
                log.trace("Initialize ECFPParameters from file " + p.cfparamsfile);
            File f = new File(p.cfparamsfile);
            cfp = new ECFPParameters(f);
        } else
        if(p.cfparamsxml != null) {
            if(log.isTraceEnabled())
                log.trace("Initialize ECFPParameters from XML content " + p.cfparamsxml);
            cfp = new ECFPParameters(p.cfparamsxml);
        } else {
            if(log.isTraceEnabled())
                log.trace("Initialize default ECFPParameters");
            cfp = new ECFPParameters();
        }
        summary = "ECFP fingerprint; metric: ";
        if(p.metric == null) {
            if(log.isTraceEnabled())
                log.trace("Default: ");
            m = BinaryFPImpl.metrics.tanimoto;
            summary += "default ";
        } else {
            // The metric text must equal an enum constant name exactly, including case. Otherwise
            // valueOf throws IllegalArgumentException, which is handled in getDescriptor.
            m = BinaryFPImpl.metrics.valueOf(p.metric);
            summary += p.metric + " ";
        }
        summary += m.toString();
        summary += " | ECFP length=" + cfp.getLength() + "; ECFP diameter=" + cfp.getDiameter() + "; ECFP keepCounts=" + cfp.getKeepCounts();
        // The stored config is regenerated from the recognised values only. Example: metric euclid
        // with inline XML gives
        // "<ecfpparams><xmlparameters>…</xmlparameters></ecfpparams><metric>euclid</metric>".
        this.cfg = p.toString();
        return new ECFPImpl(this);
    }

    public String getConfigString() {
        return cfg;
    }

    public String getSummaryString() {
        return summary;
    }

    /**
     * pos tracks the parse position: 0 at top level, 1 inside ecfpparams, 2 inside metric.
     */
    class ParseCFG implements Callback {
        String cfparamsfile = null;
        String cfparamsxml = null;
        String metric = null;
        int pos = 0;

        public void nodeOpened(SimpleNode node, SimpleNode parent) {
            if(log.isTraceEnabled())
                log.trace("nodeOpened. node: " + node.getName() + " nodedata: " + node.getData() + " parent: " + ((parent == null)?"null":parent.getName()));
            // Validation happens only at top level. Openings nested in ecfpparams or metric are
            // accepted without checks.
            switch(pos) {
                case 0:
                    if(parent != null)
                        throw new UnsupportedOperationException("node: " + node.getName() + " parent: " + parent.getName());
                    if(node.getName().equals("ecfpparams")) {
                        pos = 1;
                    } else if(node.getName().equals("metric")) {
                        pos = 2;
                    } else
                        throw new UnsupportedOperationException("Unknown tag: " + node.getName());
                    break;
            }
        }

        /**
         * Inside ecfpparams, closing configfile or xmlparameters captures its text. Closing
         * anything else, normally ecfpparams itself, returns to state 0. A close seen at top level
         * throws.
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
                // The metric value is the element's text, read when it closes, and that ends state
                // 2.
                case 2:
                    metric = node.getData();
                    pos = 0;
            }
        }

        /**
         * Only one parameter source is emitted, with the file path preferred, as in
         * createDescriptor.
         */
        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append("<ecfpparams>");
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
            b.append("</ecfpparams>");
            if(metric != null) {
                b.append("<metric>");
                b.append(metric);
                b.append("</metric>");
            }
            return b.toString();
        }

        /**
         * Reports parser errors as unchecked exceptions, which getDescriptor logs and turns into
         * null.
         */
        public void error(String msg) {
            throw new UnsupportedOperationException("Error parsing config: " + msg);
        }
    }
}
