/*
 * Runs the clustering tool from the command line: it reads option flags, builds a shared
 * ChemFormatFactory and a Clustor, imports every input into the Clustor's hierarchy, then runs the
 * output actions and can start a listening server. The order of steps in run matters. Output
 * actions are created from -o before the Clustor exists and are attached to it only later, so -o
 * does not have to come first on the command line. Every option must be fetched before the
 * leftover arguments are taken as input locations. notifyAllImportFinished runs between import and
 * export. Configuration and I/O failures become CommandLineConfigurationException, which main
 * reports before exiting.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.backend.oa.FormatFactory;
import beldetia.clustering.backend.oa.IteratorWithException;
import beldetia.clustering.backend.oa.OAException;
import beldetia.clustering.backend.oa.OutputAction;
import beldetia.clustering.boundary.CFPDFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.ECFPDFactory;
import beldetia.clustering.calculations.impl.MMDS;
import beldetia.clustering.scaffolding.logging.SimpleVLog;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.server.clustorServer.CS;
import beldetia.clustering.util.TextUtil;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import com.beldetia.calculations.util.CmdlineUtils;
import com.beldetia.search.mcs.SearchMode;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clustering command line front end.
 * This class implement command line interface of all
 * existing clustering code.
 */
public class BM implements Licensable {

    /**
     * Commons logging channel. It is used for debug and trace output, and it is also passed into
     * SimpleVLog, so verbose messages reach it as well.
     */
    Log log = LogFactory.getLog(BM.class);
    
    /**
     * Verbose sink for progress messages. It stays null unless -v, -vv or -vvv is given, and every
     * verbose call in run is guarded by a null check.
     */
    VLog vlog = null;
    /**
     * Factory shared by the whole run. It holds the batch size, storage flags, decorators,
     * descriptor and input locations, and it is handed to the output actions, the Clustor and the
     * server.
     */
    ChemFormatFactory cff = null;

    /**
     * A level below 1 turns verbose output off by clearing vlog. A level of 1 or more builds a
     * SimpleVLog that writes to the command line error stream at that detail level.
     */
    private void setVerboseLevel(int l) {
        if (l < 1) {
            vlog = null;
        } else {
            vlog = new SimpleVLog(log, CmdlineUtils.getErr(), l);
        }
    }
    
    /**
     * With no arguments the program acts as if -h were passed, so it prints the help text and
     * returns. The license is checked before any argument is parsed, and anything it throws is not
     * caught here.
     */
    public static void main(String[] args) throws IOException {
        if (args == null || args.length == 0) {
            args = new String[] { "-h" };
        }

        BM bm = new BM();

        bm.checkLicense();
        
        // Only CommandLineConfigurationException is caught. The message, and then the full stack
        // trace, go to standard error before the process exits with status -1.
        try {
            bm.run(args);
        } catch (CommandLineConfigurationException ex) {
            System.err.println();
            System.err.println();
            System.err.println();
            System.err.println("Error executing JKlustor: " + ex.getMessage());
            System.err.println("Details: ");
            // The multiline regex inserts four spaces at the start of every stack trace line, so
            // the trace is indented under the "Details" heading.
            System.err.println(ExceptionUtils.getStackTrace(ex).replaceAll("(?m)^", "    "));
            System.err.println();
            System.err.println();
            CmdlineUtils.exit(-1);
        }
    }

    /**
     * The three flags are checked in rising order, so the highest one present wins whatever its
     * position. For example, "-vvv -v" gives level 3, because setVerboseLevel(3) runs last.
     */
    private void processVerboseSettings(TextUtil.ProcessArguments arg) {
        if (arg.fetchSingleArgument("-v")) {
            setVerboseLevel(1);
        }
        if (arg.fetchSingleArgument("-vv")) {
            setVerboseLevel(2);
        }
        if (arg.fetchSingleArgument("-vvv")) {
            setVerboseLevel(3);
        }
    }
    
    /**
     * When -h is present, the help text is printed to the error stream and true is returned. run
     * then stops before any other option is read or any input is touched.
     */
    private boolean processHelp(TextUtil.ProcessArguments arg) {
        if (arg.fetchSingleArgument("-h")) {
            CmdlineUtils.getErr().println(getHelpString());
            return true;
        }
        return false;
    }

    /**
     * Splits the spec at its first colon into an action name and a parameter string, which may
     * contain more colons. For example, "wrclus:smi:-:all" gives name "wrclus" and parameter
     * "smi:-:all", while "none" gives name "none" and an empty parameter. The factory resolves the
     * name to a class, builds the action with the parameter, and the action is then bound to the
     * factory.
     */
    private OutputAction processOA(String s, FormatFactory ff) throws OAException {
        if (log.isTraceEnabled()) {
            log.trace("Processing output action " + s);
        }
        String name = s;
        String param = "";
        if (s.indexOf(':') >= 0) {
            name = s.substring(0, s.indexOf(':'));
            param = s.substring(s.indexOf(':')+1);
        }
        if (log.isTraceEnabled()) {
            log.trace("Action name: " + name + " param: " + param);
        }
        Class c = ff.getAction(name);
        OutputAction oa = ff.createOutputAction(c, param);
        oa.setupFF(ff);
        return oa;
    }

    /**
     * Does the whole workflow in order: parse options, build output actions, set the descriptor,
     * pick the clustering method, import all inputs, finish the import, perform the output
     * actions, and optionally serve results. Any configuration or I/O problem ends the run with a
     * CommandLineConfigurationException.
     */
    private void run(String[] args) throws CommandLineConfigurationException {
        if (log.isDebugEnabled()) {
            log.debug("BM started");
        }
        // A new factory is made for each run, and every later option writes its settings into it.
        cff = new ChemFormatFactory();

        // The server launch flag and port are filled in from -s. The port stays -1 unless a valid
        // integer is given.
        boolean launchServer = false;
        int serverPort = -1;
        
        TextUtil.ProcessArguments arg = new TextUtil.ProcessArguments(args);
        
        if (processHelp(arg)) {
            if (log.isTraceEnabled()) {
                log.trace("Help printed, returning.");
            }
            return;
        }

        processVerboseSettings(arg);

        // -l asks the factory to keep the individual input structures (leaves) and intermediate
        // data, so clusters can later be listed member by member.
        if (arg.fetchSingleArgument("-l")) { 
            cff.setLeavesRequired();
            cff.setStoreIntermediate();
            if (log.isTraceEnabled()) {
                log.trace("Store leaves set.");
            }
        }

        String s = null;
        // -s needs a numeric port. An empty value or a non-integer such as "abc" is rejected. A
        // valid value such as "8181" also switches the server launch on.
        if ((s = arg.fetchSingleArgumentWithParam("-s")) != null) {
            if (s.length() == 0) {
                throw new CommandLineConfigurationException("No server listening port given");
            } else {
                try {
                    serverPort = Integer.parseInt(s);
                    launchServer = true;
                } catch (NumberFormatException e) {
                    throw new CommandLineConfigurationException("Invalid server listening port: " + s, e);
                }
            }
        }


        Vector<OutputAction> oas = new Vector<OutputAction>();

        // The -o option is fetched again and again until none is left, so several actions are kept
        // in command line order. Each spec is turned into an action right away, and an unknown
        // action or bad parameter stops the run.
        while ((s = arg.fetchSingleArgumentWithParam("-o")) != null) {
            if (s.length() == 0) {
                throw new CommandLineConfigurationException("No output action given.");
            } else {
                try {
                    OutputAction oa = processOA(s, cff);
                    oas.add(oa);
                } catch (OAException e) {
                    throw new CommandLineConfigurationException("Error creating output action " + s, e);
                }
            }
        }

        // The default action "wrclus" is added only when no -o was given and no server will be
        // launched. So "-s 8181" alone performs no export, and it is the server that shows the
        // results.
        if (oas.isEmpty() && !launchServer) {
            try {
                OutputAction a = processOA("wrclus", cff);
                oas.add(a);
                if (vlog != null) {
                    vlog.verbose("No output action(s) or server launch specified. Use default output action: " + a.toString());
                }
            } catch (OAException e) {
                throw new CommandLineConfigurationException("Error creating output action wrclus", e);
            }
        }
            
        
        // The batch size must be a whole number of at least 1. "abc" fails to parse, and "0"
        // parses but is rejected by the range check. Only an accepted value reaches the factory.
        if ((s = arg.fetchSingleArgumentWithParam("-bs")) != null) {
            if (s.length() == 0) {
                throw new CommandLineConfigurationException("No batch size parameter given.");
            } else {
                int batchSize = 0;
                try {
                    batchSize = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    throw new CommandLineConfigurationException("Invalid batch size parameter " + s, e);
                }
                if (batchSize < 1) {
                    throw new CommandLineConfigurationException("Invalid batch size parameter " + batchSize);
                } else {
                    cff.setBatchSize(batchSize);
                }
            }
        }


        // Same handling as the -l check earlier in run.
        if (arg.fetchSingleArgument("-l")) { 
            cff.setLeavesRequired();
            cff.setStoreIntermediate();
        }
        
        // -sd keeps a computed descriptor for each structure. It also requires the leaves, because
        // descriptors are stored per input structure.
        if (arg.fetchSingleArgument("-sd")) {
            cff.setLeavesRequired();
            cff.setStoreDescriptors();
        }

        // -lfin adds the LFin decorator to the factory's raw input handling.
        if (arg.fetchSingleArgument("-lfin")) {
            cff.addRawDecorator(new ChemFormatFactory.LFin());
        }

        String d = null;
        // The descriptor spec is a family prefix, then an optional separator character and a
        // metric name. The metric starts one character after the prefix and is wrapped in metric
        // tags for the factory. For example, "cfp:tanimoto" gives metric "tanimoto" and
        // "ecfp:euclid" gives "euclid". A bare "cfp" or "ecfp" asks the factory for its default by
        // passing null.
        if ((d = arg.fetchSingleArgumentWithParam("-d")) != null) {
            if (d.length() == 0) {
                throw new CommandLineConfigurationException("No descriptor specified");
            } else {
                ComparableDescriptor desc = null;
                if (d.startsWith("cfp")) {
                    if (d.length() > 3) {
                        desc = new CFPDFactory().getDescriptor("<metric>" + d.substring(4) + "</metric>");
                        // A null descriptor means the factory did not accept the metric name, so
                        // the unrecognized metric text is reported.
                        if (desc == null) {
                            throw new CommandLineConfigurationException("Unknown metric: " + d.substring(4));
                        }
                    } else {
                        desc = new CFPDFactory().getDescriptor(null);
                    }
                } else if (d.startsWith("ecfp")) {
                    if (d.length() > 4) {
                        desc = new ECFPDFactory().getDescriptor("<metric>" + d.substring(5) + "</metric>");
                        if (desc == null) {
                            throw new CommandLineConfigurationException("Unknown metric: " + d.substring(5));
                        }
                    } else {
                        desc = new ECFPDFactory().getDescriptor(null);
                    }
                } else {
                    throw new CommandLineConfigurationException("Unknow descriptor specification: " + d);
                }
                // The chosen descriptor is stored in the shared factory, where the Clustor and the
                // output actions built from it can use it. Without -d the factory keeps whatever
                // descriptor it already has.
                cff.setDescriptor(desc);
            }
        } 

        Clustor clust = null;
                
        // -c may be missing, which selects the default method, but it may not be empty. Each
        // method name is matched as a prefix, and any parameter follows after one separator
        // character.
        String clusts = arg.fetchSingleArgumentWithParam("-c");
        if (clusts != null && clusts.length() == 0) {
            throw new CommandLineConfigurationException("No clustering method specified.");
        }

        if (clusts != null) {
            if (log.isDebugEnabled()) {
                log.debug("Process clustering method: " + clusts);
            }
            // "bm" must match exactly. Unlike the other methods, it takes no parameter.
            if (clusts.equals("bm")) {
                if (log.isTraceEnabled()) {
                    log.trace("Constructing bm clustering");
                }
                clust = new BemisMurcko(cff);
            } else if (clusts.startsWith("sphex")) {
                if (log.isTraceEnabled()) {
                    log.trace("Constructing sphere exclusion clustering");
                }
                // The separation radius defaults to 1.0. In "sphex:0.4", the text from index 6 is
                // "0.4", so 0.4 is used. Text that is not a number is rejected.
                double dist = 1.0;
                if (!clusts.equals("sphex")) {
                    try {
                        dist = Double.parseDouble(clusts.substring(6));
                    } catch (NumberFormatException e) {
                        throw new CommandLineConfigurationException("Invalid clustering parameter " + clusts, e);
                    }
                }
                clust = new SphereExclusion(cff, 2, dist);
            } else if (clusts.startsWith("kmeans")) {
                if (log.isTraceEnabled()) {
                    log.trace("Construct kmeans clustering");
                }
                // The target cluster count defaults to 20. In "kmeans:50", the text from index 7
                // is "50", so k is 50.
                int k = 20;
                if (!clusts.equals("kmeans")) {
                    try {
                        k = Integer.parseInt(clusts.substring(7));
                    } catch (NumberFormatException e) {
                        throw new CommandLineConfigurationException("Invalid clustering parameter " + clusts, e);
                    }
                }
                clust = new KMeans(cff, k);
            } else if (clusts.startsWith("libmcs")) {
                if (log.isTraceEnabled()) {
                    log.trace("Construct libmcs clustering");
                }
                // The Clustor is assigned before its options are parsed, so any lookahead or MCS
                // settings below are applied to the same instance that will be used.
                LibraryMCS libmcs = new LibraryMCS(cff);
                clust = libmcs;
                // Options after the method name are split on ';', for example
                // "libmcs:lookahead=5;connected=false". Each known key is fetched by name, and
                // after lookahead, mincomponentsize, searchmode and connected are taken, any entry
                // left over is treated as an error.
                TextUtil.ProcessArguments pa0 = new TextUtil.ProcessArguments(clusts, "libmcs", ':');
                if (!pa0.isEmpty()) {
                    TextUtil.ProcessArguments pa = new TextUtil.ProcessArguments(pa0.fetchFirst(), ';');
                    Integer la = pa.fetchIntegerValue("lookahead");
                    if (la != null) {
                        // A lookahead below 1 is rejected. When it is absent, LibraryMCS keeps its
                        // own value.
                        if (la < 1) {
                            throw new CommandLineConfigurationException("Invalid lookahead size: " + la);
                        }
                        libmcs.setLookahead(la);
                    }
                    // A fresh DefaultMCS is installed whenever any option string is present, even
                    // if it sets none of the MCS keys. With a bare "libmcs", setMCS is never
                    // called.
                    LibraryMCS.DefaultMCS mces = new LibraryMCS.DefaultMCS();
                    Integer cs = pa.fetchIntegerValue("mincomponentsize");
                    if (cs != null) {
                        mces.setMinExtraFragmentSize(cs);
                    }
                    SearchMode sm = pa.fetchEnumValue("searchmode", SearchMode.class);
                    if (sm != null) {
                        mces.setSearchMode(sm);
                    }
                    Boolean connected = pa.fetchBooleanValue("connected");
                    if (connected != null) {
                        mces.setConnectedMode(connected);
                    }
                    libmcs.setMCS(mces);
                    if (!pa.isEmpty()) {
                        throw new CommandLineConfigurationException("Unknown or invalid libmcs clustering option " + pa.fetchFirst());
                    }
                }
                // Leftover parts of the outer parameter list mean the option text had more than
                // one component, and that is reported as an error.
                if (!pa0.isEmpty()) {
                    throw new CommandLineConfigurationException("Unknown or invalid libmcs clustering parameter " + pa0.fetchFirst());
                }
            } else if (clusts.startsWith("mmds")) { 
                if (log.isTraceEnabled()) {
                    log.trace("Construct mmdf clustering");
                }
                // The target count defaults to 20. In "mmds:10", the text from index 5 is "10".
                // The method is built as a DSSC driven by MMDS selection.
                int k = 20;
                if (!clusts.equals("mmds")) {
                    try {
                        k = Integer.parseInt(clusts.substring(5));
                    } catch (NumberFormatException e) {
                        throw new CommandLineConfigurationException("Invalid clustering parameter " + clusts, e);
                    }
                }
                clust = new DSSC(cff, k, new MMDS());
            } else {
                throw new CommandLineConfigurationException("Unknown clustering method " + clusts);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("No clustering method specified, yse default clustering method");
            }
            // With no -c given, Bemis-Murcko clustering is used on the shared factory.
            clust = new BemisMurcko(cff);
        }

        // Actions are created before the clustering method is chosen, so each one is attached to
        // the Clustor only now. That happens before any import, so the attachment is in place when
        // the structures arrive.
        for (OutputAction oa : oas) {
            oa.setupClustor(clust);
        }

        // Every argument still unfetched after option parsing is taken as an input location. So an
        // option that is never fetched, or fetched too late, would be read as an input.
        while (!arg.isEmpty()) {
            cff.addInputLocation(arg.fetchFirst());
        }

        // Without at least one input location there is nothing to cluster, so the run stops and
        // points the user to -h.
        if (cff.getInputCount() == 0) {
            throw new CommandLineConfigurationException("No input specified. Use -h for help.");
        }
        
        // Running total of imported structures over all inputs, used only in verbose messages.
        int tic = 0;
        try {
            // The outer iterator yields one molecule iterator per input location. Each one is fed
            // in turn into the same hierarchy, and the per-input count is added to tic. For
            // example, inputs of 100 and 40 structures give a total of 140.
            IteratorWithException<IteratorWithException<Molecule, IOException>, IOException> ii = cff.iterateMultipleInputs();
            while (ii.hasNext()) {
                IteratorWithException<Molecule, IOException> i = ii.next();
                if (vlog != null) {
                    vlog.verbose("Import structures from " + i);
                }
                int ic = clust.getHC().importMolecules(i, vlog);
                tic += ic;
                if (vlog != null) {
                    vlog.verbose("Imported " + ic + " structures from the input. (Total " + tic + " structures; " + clust.getHC().getLevelGroup(1).size() + " in tree)");
                }
            }
        } catch (IOException e) {
            throw new CommandLineConfigurationException("Error importing: " + e.getMessage(), e); 
        }

        if (log.isTraceEnabled()) {
            log.trace("Notify allImportFinished");
        }
        if (vlog != null) {
            vlog.verbose("All import finished.");
        }
        // Called once after every input has been imported, and before the tree is printed or any
        // output action runs. The actions work on the clustering as it stands after this call.
        clust.getHC().notifyAllImportFinished();

        // At the highest verbose level, the descriptor summary and the tree text are printed
        // before export. The tree is rendered through toString with the arguments 2 and 2.
        if (vlog != null && vlog.isVVVerboseEnabled()) {
            vlog.vvverbose("Descriptor: " + cff.getDescriptor().getFactory().getSummaryString());
            StringBuffer sb = new StringBuffer();
            clust.getHC().getTree().toString(sb, 2, 2);
            vlog.vvverbose("Tree:");
            vlog.vvverbose(sb.toString());
        }

        if (log.isTraceEnabled()) {
            log.trace("Import finished, do export");
        }
        
        if (vlog != null && vlog.isVVerboseEnabled()) {
            vlog.vverbose("Process output actions:");
            for (OutputAction a : oas) {
                vlog.vverbose(a.toString());
            }
        }

        // Actions run in the order they were given. The first I/O failure stops the run, so later
        // actions and the server never start.
        for (OutputAction a : oas) {
            try {
                a.perform(clust, vlog);
            } catch (IOException e) {
                throw new CommandLineConfigurationException("Error executing " + a.getShortName(), e);
            }
        }

        // The server starts only after every output action has finished. A shutdown hook is
        // registered first, so a message is printed when the process exits.
        if (launchServer) {
            final VLog vlog_f = vlog;
            Runtime.getRuntime().addShutdownHook(new Thread() { 
                public void run() { 
                    if (vlog_f != null && vlog_f.isVerboseEnabled()) {
                        vlog.verbose("JKlustor shutting down.");
                    } else {
                        System.err.println("JKlustor shutting down.");
                    }
                }
            });
            // Status messages about the server go to the verbose log when it is enabled. Otherwise
            // they always go to standard error, so the user still sees the port.
            if (vlog != null && vlog.isVerboseEnabled()) {
                vlog.verbose("Launch listening server on port "+serverPort);
            } else {
                System.err.println("Launch listening server on port "+serverPort);            
            }
            try { 
                // The server gets the same factory and Clustor that the export used.
                // runListeningLoop holds this thread until it returns, and only then is "Server
                // returned" printed.
                CS cs = new CS(cff, clust);
                
                cs.getServer().runListeningLoop(serverPort);

                if (vlog != null && vlog.isVerboseEnabled()) {
                    vlog.verbose("Server returned.");
                } else {
                    System.err.println("Server returned.");
                }
            } catch (IOException ex) {
                throw new CommandLineConfigurationException("Exception running server", ex);
            }
        }
    }

    /**
     * Returns the static usage text that processHelp prints for -h.
     */
    private static String getHelpString() {
	    return helpstr;
    }

    /**
     * Usage text describing every option, clustering method, descriptor, output action and input
     * form that run accepts. It is kept as one static string.
     */
    private static String helpstr = 
        "JKlustor - clustering command line frontend v0.07   (c) 1999-2015 Acmelab Ltd.\n"+
        "\n"+
        "This tool provides command line access to various clustering implementations.\n"+
        "\n"+
        "Command line usage:\n"+
        "  jklustor [options] inputs ...  or\n"+
        "  jklustor.bat [options] inputs ... \n"+
        "  Reads molecules from given inputs (files or URL) and group them by one of the\n"+
        "  implemented clustering methods. The results are then exported to the standard\n"+
        "  output or into files. Results can be presented by a lightweight HTTP server.\n"+
        "\n"+
        "OPTIONS\n"+
        "\n"+
        "-h          Print this help to std err\n"+
        "\n"+
        "-v          Turn on verbose mode. Use -vv or -vvv to be more verbose.\n"+
        "            Verbose messages will be forwarded to the logger at DEBUG level.\n"+
        "\n"+
        "-c <clus>   Specify clustering method to use\n"+
        " Clustering methods:\n"+
        "   bm         Use Bemis-Murcko framework based clustering\n"+
        "   sphex[:<rsep>]\n"+
        "              Use single level sphere exclusion clustering\n"+
        "     <rsep>     Minimal separation between cluster centroids\n"+
        "   kmeans[:<k>]\n"+
        "              Use K-Means clustering\n"+
        "     <k>        Targeted cluster count\n"+
        "   libmcs[:<opts>]\n"+
        "              Use LibraryMCS clustering\n"+
        "     <opts>     LibMCS fine tune options, each separated with \";\" characters.\n"+
        "       lookahead=<n>\n"+
        "                  Set  lookahead   pair  count  parameter  of  the   clustering\n"+
        "                  algorithm.\n"+
        "       mincomponentsize=<n>\n"+
        "                  Set minComponentSize parameter of \"mces\"\n"+
        "       connected=[true|false]\n"+
        "                  Set connected  parameter  of \"mcs\".  Use \"false\"\n"+
        "                  to create disconnected (multifragment) cluster representants.\n"+
        "                  Default is \"true\"\n"+
        "       searchmode=[FAST|NORMAL]\n"+
        "                  Set searchMode parameter of \"mcs\". Default is \"FAST\".\n"+
        "       EXAMPLES:\n"+
        "         jklustor ... -c libmcs ....\n"+
        "           Default Library MCS clustering\n"+
        "         jklustor ... -c libmcs:connected=false ...\n"+
        "           Use Library MCS clustering with disconnected cluster representants.\n"+
        "   mmds[:<k>] Use Maximal-Minimal Dissimilarity Selection based clustering.\n"+
        "     <k>        Targeted cluster count\n"+
        "\n"+
        "-d <desc>[:<metrics>]\n"+
        "            Specify molecular descriptor and optionally the metric to use.\n"+
        "            Please note that certain clustering  algorithms can be incompatible\n"+
        "            with  certain descriptors or  metrics. It is always  safe to not to\n"+
        "            specify descriptors or metrics.\n"+
        " Descriptors:\n"+
        "   cfp        Acmelab's chemical fingerprint (default)\n"+
        "              Supported dissimilarity metrics:\n"+
        "              tanimoto, manhattan, euclid, euclidsqr, commonbits\n"+
        "   ecfp       Acmelab's ECFP fingerprint implementation\n"+
        "              tanimoto, manhattan, euclid, euclidsqr, commonbits\n"+
        "\n"+
        "-s <port>   After executing clustering and performing all output actions launch\n"+
        "            listening HTTP server on the given port. The clustering results can\n"+
        "            be viewed in a browser  opening http://localhost:8181 (when  passed\n"+
        "            8181 as the value of <port>)\n"+
        "            Note  that option -l (store  individual  inputs) might  be required\n"+
        "            since using server mode does not necessarily store inputs.\n"+
        "\n"+
        "-l          Store individual input structures regardless of output actions.\n"+
        "            This  option  possibly  needed  when using server  mode. Note t hat\n"+
        "            certain  clustering a lgorithms  and  output  actions  requres  the\n"+
        "            storage  of  the  individual  input  structures.  In this  case the\n"+
        "            storage is automatic, passing option -l is not needed.\n"+
        "\n"+
        "-sd         Store descriptor objects for inidividual structures\n"+
        "            In cases when  descriptor  storage is not required by a  clustering\n"+
        "            algorithm then  descriptors for inputs are not  calculated. However\n"+
        "            a user  might  want to cache them for example  speed up HTTP server\n"+
        "            operation. (If descriptors  are not stored then they are calculated\n"+
        "            on the fly.)\n"+
        "\n"+
        "-lfin       Keep  only the largest  framgments of input structures. If set then\n"+
        "            smaller  fragments of inputs ill be  discarded during  import. Only\n"+
        "            the   largest  fragment   will   be   considered  when  calculating\n"+
        "            descriptors or storing structures\n"+
        "\n"+
        "-o <action> Specifies a desired output action. If no -o or -s argument given\n"+
        "            then one default output action will be executed. If multiple output\n"+
        "            actions specified then all will be executed in the given order.\n"+
        "            The default action is equivalent with \"-o wrclus:smi:-:all\"\n"+
        "\n"+
        " Output actions:\n"+
        "\n"+
        "   wrclus[:<format>[:<location>[:<opts>]]]\n"+
        "              Write found clusters\n"+
        "     <format>   Output format to use (defalt: \"smiles\")\n"+
        "       smiles     Output cluster  representants to smiles, set molecule name to\n"+
        "                  a string representing the cluster ID and cluster size.\n"+
        "       sdf        Output cluster representants in sdf format. Set molecule name\n"+
        "                  to  cluster  ID  and set the following SDF  properties (using\n"+
        "                  clustering method sort name as <CM>):\n"+
        "                    \"BELDETIA.<CM>.CLUSTERID\"     cluster ID\n"+
        "                    \"BELDETIA.<CM>.CLUSTERSIZE\"   cluster size\n"+
        "                    \"BELDETIA.<CM>.CLUSTERSMILES\" cluster representant\n"+
        "                                                  structure stored in SMILES\n"+
        "                                                  format\n"+
        "     <location> Output location (default: \"-\")\n"+
        "       -          Write to the standard output\n"+
        "       <fname>    Write to file \"<fname>\"\n"+
        "     <opts>     Cluster export options, separated by \";\" characters\n"+
        "       <level>    Clustering level to use\n"+
        "                  To select  lowest level (the one just above the leaves) use\n"+
        "                  one of \"f\" \"fine\" \"finest\" \"l\" \"lower\" \"lowest\".\n"+
        "                  To select highest level then use one of\n"+
        "                  \"r\" \"rough\" \"roughest\" \"u\" \"upper\".\n"+
        "                  Append +N or -N to move selected level N step(s)\n"+
        "       ascs       Write clusters in ascending order by size\n"+
        "       descs      Write clusters in descending order by size\n"+
        "       s<expr>    Select cluster sizes to export (does not affect ordering)\n"+
        "       id<expr>   Select cluster ids to export (default: \"all\")\n"+
        "\n"+
        "   wrmols[:<format>[:<location>[:<opts>]]]\n"+
        "              Write clustered molecules\n"+
        "     <format>   Output format to use (default: \"smiles\")\n"+
        "       smiles     Output cluster  members to smiles, set molecule molecule name\n"+
        "                  to the associated parent cluster ID\n"+
        "       sdf        Output  cluster  members  to sdf, set  molecule  name to  the\n"+
        "                  associated  parent  cluster  ID  and  set  the  following SDF\n"+
        "                  properties (using clustering method sort name as <CM>):\n"+
        "                    \"BELDETIA.<CM>.CLUSTERID\"     associated cluster ID\n"+
        "                    \"BELDETIA.<CM>.CLUSTERSMILES\" associated cluster\n"+
        "                                                  representant structure stored\n"+
        "                                                  in SMILES format\n"+
        "     <location> Output location (default: \"-\")\n"+
        "       -          Write to the standatd output\n"+
        "       <fname>    Write to one or  more file. If \"<fname>\"  contains  character\n"+
        "                  \"*\" then one file  per  writen  cluster will  be  created  by\n"+
        "                  substituting the associated cluster ID. In this case \"?\" will\n"+
        "                  be substituted to  cluster size. Using 0<d> characters before\n"+
        "                  \"*\" and \"?\" will result in left \"0\" padding\n"+
        "                  Example: ... -o \"wrmols:sdf:cluster_*.sdf\" ...\n"+
        "       <opts>   Export options, separated by \";\" characters\n"+
        "         <level>  Clustering level to use\n"+
        "                  To select lowest level (the one just above the leaves) use\n"+
        "                  \"f\" \"fine\" \"finest\" \"l\" \"lower\" \"lowest\".\n"+
        "                  To select highest level then use\n"+
        "                  \"r\" \"rough\" \"roughest\" \"u\" \"upper\".\n"+
        "                  Append +N or -N to move selected level N step(s)\n"+
        "         s<expr>  Select cluster sizes to export\n"+
        "         id<expr> Select cluster IDs to export. (default: \"all\")\n"+
        "                  Use  \"all\"  to select  all clusters  or use  a \",\"  separated\n"+
        "                  cluster ID/open or closed ID interval list.\n"+
        "                  Example: ... -o \"wrmols:sdf:out.sdf:id-4,6,8-10,12-\" ...\n"+
        "\n"+
        "   wrstat[:<format>[:<location>]]\n"+
        "              Write cluster size statistics\n"+
        "     <format>   statistics detail level\n"+
        "       brief      write brief summary (cluster counts, covarage)\n"+
        "       normal     write normal  summary  (default) (same  as brief plus cluster\n"+
        "                  size vs frequency table)\n"+
        "       full       write full details (same as normal and more detailed coverage\n"+
        "                  statistics written)\n"+
        "       xml        write XML formatted statistics\n"+
        "     <location> Output location (default: \"-\")\n"+
        "       -          Use standard output (default)\n"+
        "       <fname>    Write to text file\n"+
        "\n"+
        "  none        Do  nothing.  Can be useful for  test/debug  purposes. Specifying\n"+
        "              this output action alone will prevent the execution of default\n"+
        "              output action.\n"+
        "\n"+
        "Options for fine tuning:\n"+
        "\n"+
        "-bs <count> Set batch size. The given  structure count  will read at a time and\n"+
        "            processed  consecutively. Note  that  certain clustering algorithms\n"+
        "            need to read all structures before starting processing. These cases\n"+
        "            are  also  affected by batch size: some preprocessing  (calculating\n"+
        "            descriptors) might be executed.\n"+
        "\n"+
        "INPUTS\n"+
        "\n"+
        "  The command line arguments which were  not parsed as options specifies inputs\n"+
        "  to read and process.  One can use file names, URL-s or \"-\" to read from the\n"+
        "  standard input. Structure also can be specified inline assert SMILES sources\n"+
        "  or chemical names.\n"+
        "\n"+
        "EXAMPLES\n"+
        "\n"+
        "  jklustor -v http://www.acmelab.example/shared/libMCS/default.sdf\n"+
        "           Enumerate frameworks in SMILES format on the standard output\n"+
        "\n"+
        "  jklustor -v -l -s 8181 -c sphex:0.4 http://www.acmelab.example/shared/libMCS/default.sdf\n"+
        "           Invoke sphere exclusion clustering (using dissmilaity radius 0.4)\n"+
        "           on the given data set; store input structures and present results\n"+
        "           with builtin lightweight HTTP server.\n"+
        "           When clustering process finished connect browser to http://localhost:8181\n"+
        "\n"+
        "  jklustor C CC CCC C1CC1 C1CCC1 -o none -v\n"+
        "           Read inline structures and do nothing with them\n"+
        "\n"+
        "  jklustor C CC CCC C1CC1 C1CCC1 -o wrclus:sdf:fw.sdf\n"+
        "           Read inline structures and write frameworks to fw.sdf\n"+
        "\n"+
        "  cat SC100.sdf | jklustor - -o wrclus:smiles:- -o wrclus:sdf:frameworks.sdf -o \"wrmols:sdf:cluster_*.sdf\"\n"+
        "           Read structures from standard input, write frameworks to\n"+
        "           the output in smiles and to file frameworks.sdf in sdf\n"+
        "           format; write input structures grouped by framework\n"+
        "           to files cluster_0.sdf, cluster_1.sdf ...\n"+
        "\n"+
        "  cat SC100.sdf | jklustor - -o \"wrmols:sdf:cluster_*.sdf:id-5,15,20-25,40-\"\n"+
        "           write only specified clusters to files"
	;

    /**
     * Asks the shared LicenseHandler whether the tool is licensed under the current license
     * environment value. Unlike checkLicense, it returns a flag instead of throwing.
     */
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("JKlustor", licenseEnvironment);
    }

    /**
     * License environment passed to both license calls. main never changes it, so its check uses
     * this initial value.
     */
    private String licenseEnvironment = "";

    /**
     * Must be called before checkLicense or isLicensed for the new environment to take effect.
     */
    public final void setLicenseEnvironment(String string) {
        licenseEnvironment = string;
    }

    /**
     * Fails with a LicenseException when the handler refuses the license. main calls it before any
     * argument is read.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("JKlustor", licenseEnvironment);
    }

    /**
     * Checked exception for every failure that ends a run: bad or missing option values, unknown
     * methods or actions, missing input, and wrapped import, export or server I/O errors. main
     * catches it and turns it into an error report and exit status -1.
     */
    public static class CommandLineConfigurationException extends Exception {
        public CommandLineConfigurationException(String message) {
            super(message);
        }

        public CommandLineConfigurationException() {
            super();
        }

        public CommandLineConfigurationException(Throwable cause) {
            super(cause);
        }

        public CommandLineConfigurationException(String message,
                                                 Throwable cause) {
            super(message, cause);
        }
    }
}
