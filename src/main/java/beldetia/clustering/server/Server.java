/*
 * A small HTTP/1.0 server that accepts sockets on a port and starts a ServerConnection for each
 * one. It keeps two registries: static mappings from a URL prefix to a classpath resource path,
 * each with an optional line filter, and static actions keyed by URL prefix. Registered actions
 * act as prototypes: getStaticAction clones one per request, binds it to the single shared session
 * and feeds it the query parameters, offering each to the session first. Typed parameter
 * descriptors parse incoming values and rebuild links, which then pass through a replaceable
 * LinkTransformer. All registration has to happen while state is 0; runListeningLoop moves it to
 * 1, and stopListening or a confirmed exit action sets 2, which ends the loop.
 */
package beldetia.clustering.server;

import beldetia.clustering.tools.simplexml.create.HTMLCreator;
import beldetia.clustering.tools.simplexml.create.Printer;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.util.U;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * S is the concrete session type that the callback creates; that one instance is handed to every
 * action clone and every static mapping result.
 */
@SuppressWarnings("unchecked")
public class Server<S extends Server.Session> {

    /**
     * Factory for the server's only session, called once from the constructor; passing null leaves
     * the server with no session at all.
     */
    public static interface NewSessionCallback<S extends Session> {

        /**
         * Runs inside the Server constructor, before any static mapping or the exit action has
         * been registered.
         */
        public S initSession(Server s);
    }
    Log log = LogFactory.getLog(Server.class);
    /**
     * Searched in insertion order and the first match wins, which is why the exact
     * "static/style.css" entry is registered before the broader "static/" prefix.
     */
    Vector<StaticMap> staticMaps = new Vector<StaticMap>();
    /**
     * Parallel to staticAction: the prefix at index i belongs to the action at index i, and
     * setStaticAction always adds or removes from both lists together.
     */
    Vector<String> staticActionPrefix = new Vector<String>();
    Vector<Action> staticAction = new Vector<Action>();
    String emptyRedirect = null;
    /**
     * The one session shared by every request and connection, or null when no callback was
     * supplied.
     */
    S session;
    NewSessionCallback<S> nscb;
    
    /**
     * Volatile because other threads can write it, through stopListening or ActionExit, while the
     * accept loop rereads it after each 500 ms timeout.
     */
    volatile int state = 0; // 0-open 1-listening loop running 2-listening loop stop requested

    
    // tpagelink: link transformer to be used when generating links/forms for pages
    LinkTransformer tpagelink = new IdentityLinkTransformer();
    
    // used when generating links/forms for non-pages like static (a.k.a. static content), 
    // and simple API calls
    LinkTransformer tlink = new IdentityLinkTransformer();
    
    public LinkTransformer getTPageLink(){
        return tpagelink;
    }
    
    public LinkTransformer getTLink(){
        return tlink;
    }
    
    /**
     * Action.getLink reads this field every time it builds a link, so a replacement affects only
     * links generated after the call.
     */
    public void setTPageLink(LinkTransformer t){
        tpagelink = t;
    }
    
    public void setTLink(LinkTransformer t){
        tlink = t;
    }
    

    /**
     * The session is created first so that the anonymous style sheet processor below can read its
     * font size; the built-in mappings and the exit action follow, all while state is still 0.
     */
    public Server(NewSessionCallback<S> nscb) {
        if (log.isDebugEnabled()) {
            log.debug("Server constructed.");
        }
        this.nscb = nscb;
        if (this.nscb != null) {
            session = nscb.initSession(this);
        } else {
            session = null;
        }
        
                
        // This is an exact-path mapping whose filter replaces the marker line with the session's
        // current bodyFontSize, so a value of 12 produces "font-size: 12px;". Every other line is
        // copied through unchanged.
        setStaticMapping("static/style.css", "/beldetia/clustering/server/content/style.css", true,
                new SimpleProcessor() {
                    // Holds the session most recently passed to process, because printLine
                    // receives no session argument.
                    Session s = null;

                    public void printLine(Printer wr, String line) {
                            if (line.indexOf("/* THIS_LINE_CONTAINS_BODY_FONTSIZE */") >= 0) {
                                wr.println("\tfont-size: " + s.bodyFontSize.getCurrentValue() 
                                 + "px; /* replaced font size */");
                            } else {
                                super.printLine(wr, line);
                            }
                    }

                    // Stores the session before delegating, since the inherited process loop calls
                    // printLine, which reads s.
                    @Override
                    public void process(BufferedReader rd, Printer wr, Session s) {
                        this.s = s;
                        super.process(rd, wr, s);
                    }    
                });
        
        // Prefix mapping with no filter: whatever follows "static/" is appended to the content
        // directory path.
        setStaticMapping("static/", "/beldetia/clustering/server/content/", false, (TextProcessor) null);
        setStaticMapping("favicon.ico", "/beldetia/clustering/server/content/favicon.ico", true, (TextProcessor) null);
        // Registered through the same method as user actions, so a later setStaticAction("exit",
        // ...) replaces it.
        setStaticAction("exit", new ActionExit());
    }

    public void setEmptyRedirect(String addr) {
        emptyRedirect = addr;
    }

    /**
     * Allowed only before the listening loop starts. Entries are appended without any duplicate
     * check, so an earlier overlapping prefix keeps priority over a later one.
     */
    public void setStaticMapping(String prefix, String mount, boolean completeMatch, TextProcessor proc) {
        if (log.isDebugEnabled()) {
            log.debug("Add static map \"" + prefix + "\" mapped to \"" + mount + "\" complete: " + completeMatch);
        }
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        StaticMap map = new StaticMap(prefix, mount, completeMatch, proc);
        staticMaps.add(map);
    }

    /**
     * Sets the prefix and the server on the prototype. If the prefix already exists, the old pair
     * is removed and the new one is appended, so a replaced prefix moves to the end of the search
     * order.
     */
    public void setStaticAction(String prefix, Action action) {
        if (log.isDebugEnabled()) {
            log.debug("Add static action map \"" + prefix + "\" to \"" + action);
        }
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        action.prefix = prefix;
        action.registerServer(this);
        if (staticActionPrefix.contains(prefix)) {
            int i = staticActionPrefix.indexOf(prefix);
            staticActionPrefix.remove(i);
            staticAction.remove(i);
        }
        staticActionPrefix.add(prefix);
        staticAction.add(action);
    }

    /**
     * Only sets the flag; the accept loop sees it on its next pass, which comes within the 500 ms
     * socket timeout.
     */
    public void stopListening() {
        state = 2;
    }

    /**
     * Strips leading slashes, then takes the first matching entry. A complete entry needs the
     * whole string to be equal and returns mount unchanged. A prefix entry appends the remainder
     * to mount and URL-decodes the result as UTF-8, so "/static/icons/a%20b.png" maps to
     * ".../content/icons/a b.png". Returns null when nothing matches.
     */
    StaticMap.MapResult<S> getStaticMapping(String req) throws UnsupportedEncodingException {
        while (req.startsWith("/")) {
            req = req.substring(1);
        }
        for (int i = 0; i < staticMaps.size(); i++) {
            StaticMap smi = staticMaps.get(i);
            String p = smi.prefix;
            if (smi.complete) {
                if (req.equals(p)) {
                    StaticMap.MapResult<S> ret = new StaticMap.MapResult<S>();
                    ret.mapped = smi.mount;
                    ret.processor = smi.processor;
                    ret.session = session;
                    return ret;
                }
            } else {
                if (req.startsWith(p)) {
                    String m = smi.mount;
                    StaticMap.MapResult<S> ret = new StaticMap.MapResult<S>();
                    ret.mapped = URLDecoder.decode(m + req.substring(p.length()), "UTF-8");
                    ret.processor = smi.processor;
                    ret.session = session;
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Returns a fresh clone of the first action whose prefix begins the path, bound to the shared
     * session and reset to its defaults before any parameters are applied. Matching uses
     * startsWith, so "exit" also matches "exitx". Returns null when no prefix matches.
     */
    Action getStaticAction(String req) {
        while (req.startsWith("/")) {
            req = req.substring(1);
        }
        for (int i = 0; i < staticActionPrefix.size(); i++) {
            String p = staticActionPrefix.get(i);
            if (req.startsWith(p)) {
                Action a = staticAction.get(i).getClone(session);
                a.reset();
                int qmi = req.indexOf('?');
                if (qmi >= 0) {
                    // The text after the first '?' is split on '&'. A token with no '=', or one
                    // that begins with '=' (eqi not > 0), is passed whole as the name with a null
                    // value. Values are not URL-decoded here.
                    String params = req.substring(qmi + 1);
                    StringTokenizer tok = new StringTokenizer(params, "&");
                    while (tok.hasMoreTokens()) {
                        String nt = tok.nextToken();
                        String pn = nt;
                        String pv = null;
                        int eqi = nt.indexOf("=");
                        if (eqi > 0) {
                            pn = nt.substring(0, eqi);
                            pv = nt.substring(eqi + 1);
                        }
                        // The session gets first claim on every parameter; only names it rejects
                        // reach the action. For example, "bodyFontSize=12" on any action URL
                        // changes the shared session, while "confirm=true" on "exit" falls through
                        // to ActionExit.
                        if (!(session != null && session.setParam(pn, pv))) {
                            a.setParam(pn, pv);
                        }
                    }
                }
                return a;
            }
        }
        return null;
    }

    /**
     * Can run only once: it demands state 0 and leaves state at 1 or 2, so a second call throws,
     * and so does any later registration. The 500 ms accept timeout lets the loop recheck state.
     * Each connection is started without waiting for it to finish. The socket is closed in the
     * finally block even when accept fails with an IOException, which propagates.
     */
    public void runListeningLoop(int port) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("run listening loop on port " + port);
        }
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        state = 1;
        ServerSocket srv = new ServerSocket(port);
        srv.setSoTimeout(500);
        try {
            while (state == 1) {
                try {
                    Socket s = srv.accept();
                    new ServerConnection(this, s).start();
                } catch (java.net.SocketTimeoutException e) {
                    // check state again
                }
            }
        } finally {
            srv.close();
        }
        if (log.isDebugEnabled()) {
            log.debug("listening loop finished");
        }
    }

    /**
     * Base class for page handlers. A registered instance is only a prototype: initClone makes the
     * per-request copy, and getClone fills in prefix, session and server. Parameters are declared
     * through the addXParamDescriptor methods so they can be parsed by name and written back into
     * links.
     */
    public static abstract class Action<S extends Session> {

        /**
         * Integer parameter; any value that fails to parse falls back to the default.
         */
        public static class IParamDescriptor extends ParamDescriptorBase {

            final int defaultValue;
            /**
             * Starts at 0, not at the default, until reset runs; getStaticAction resets each
             * clone, and Session resets its own descriptors when they are added.
             */
            int currentValue = 0;

            public String getChangedLink(int newValue) {
                return super.getChangedLink("" + newValue);
            }

            public String getChangedLink(Action a, int newValue) {
                return super.getChangedLink(a, "" + newValue);
            }

            public String getValueString() {
                return "" + currentValue;
            }

            /**
             * The copy keeps the name and default and binds to the given action, but its current
             * value is not carried over.
             */
            public ParamDescriptor getClone(Action clonedA) {
                return new IParamDescriptor(name, defaultValue, clonedA);
            }

            public IParamDescriptor(String name, int defaultValue, Action a) {
                super(a, name);
                this.defaultValue = defaultValue;
            }

            public int getCurrentValue() {
                return currentValue;
            }

            public void setCurrentValue(int v) {
                currentValue = v;
            }

            public void reset() {
                currentValue = defaultValue;
            }

            /**
             * Integer.parseInt throws on null and on non-numeric text, so both "abc" and a missing
             * value restore the default.
             */
            public void parse(String s) {
                try {
                    currentValue = Integer.parseInt(s);
                } catch (Exception e) {
                    reset();
                }
            }
        }

        /**
         * Double counterpart of IParamDescriptor, with the same rule of falling back to the
         * default when parsing fails.
         */
        public static class DParamDescriptor extends ParamDescriptorBase {

            final double defaultValue;
            double currentValue = 0;

            /**
             * Formats the value with string concatenation, so 2 becomes "2.0" in the link.
             */
            public String getChangedLink(double newValue) {
                return super.getChangedLink("" + newValue);
            }

            public String getValueString() {
                return "" + currentValue;
            }

            public DParamDescriptor(String name, double defaultValue, Action a) {
                super(a, name);
                this.defaultValue = defaultValue;
            }

            public double getCurrentValue() {
                return currentValue;
            }

            public void setCurrentValue(double v) {
                currentValue = v;
            }

            public void reset() {
                currentValue = defaultValue;
            }

            public void parse(String s) {
                try {
                    currentValue = Double.parseDouble(s);
                } catch (Exception e) {
                    reset();
                }
            }

            public ParamDescriptor getClone(Action clonedA) {
                return new DParamDescriptor(name, defaultValue, clonedA);
            }
        }

        /**
         * Integer-list parameter written as comma-separated text. With fixedSize the length stays
         * at the default length: given defaults {1,2,3}, "7,8" becomes {7,8,0} and extra tokens
         * are ignored. Without it the length follows the input, so "7,8" becomes {7,8}.
         */
        public static class IAParamDescriptor extends ParamDescriptorBase {

            int[] defaults;
            int[] values;
            boolean fixedSize;

            public IAParamDescriptor(String name, int[] defaultValues, Action a, boolean fixedSize) {
                super(a, name);
                this.defaults = defaultValues;
                // Zero-filled at the default length; the default values themselves appear only
                // after reset.
                this.values = new int[defaults.length];
                this.fixedSize = fixedSize;
            }

            /**
             * Returns the internal array itself, so writing into it changes the parameter;
             * getCurrentValueClone goes through U.clone instead.
             */
            public int[] getCurrentValue() {
                return values;
            }

            public int[] getCurrentValueClone() {
                return U.clone(getCurrentValue());
            }

            /**
             * Builds "a,b,c" from array, writing posv in place of the element at pos. A pos equal
             * to the length appends posv, and -1 changes nothing. For {4,5}: pos 1 with 9 gives
             * "4,9", pos 2 with 9 gives "4,5,9", and an empty array with pos 0 gives "9".
             */
            public static String getValueString(int[] array, int pos, int posv) {
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < array.length; i++) {
                    if (i != 0) {
                        b.append(',');
                    }
                    if (i == pos) {
                        b.append(posv);
                    } else {
                        b.append(array[i]);
                    }
                }
                if (pos == array.length) {
                    if (array.length > 0) {
                        b.append(',');
                    }
                    b.append(posv);
                }
                return b.toString();
            }

            public String getValueString() {
                return getValueString(values, -1, -1);
            }

            public String getValueString(int pos, int newV) {
                return getValueString(values, pos, newV);
            }

            public String getValueString(int append) {
                return getValueString(values, values.length, append);
            }

            /**
             * Passing pos -1 prints newValues unchanged; the 0 is never used.
             */
            public String getChangedLink(int[] newValues) {
                return getChangedLink(getValueString(newValues, -1, 0));
            }

            /**
             * A non-integer token, or a null string (StringTokenizer throws on null), restores the
             * defaults. In variable-length mode an empty string gives an empty array.
             */
            public void parse(String s) {
                try {
                    StringTokenizer tok = new StringTokenizer(s, ",");
                    if (fixedSize) {
                        for (int i = 0; i < values.length; i++) {
                            if (tok.hasMoreTokens()) {
                                values[i] = Integer.parseInt(tok.nextToken());
                            } else {
                                values[i] = 0;
                            }
                        }
                    } else {
                        IntVector v = new IntVector();
                        while (tok.hasMoreTokens()) {
                            v.add(Integer.parseInt(tok.nextToken()));
                        }
                        values = v.toArray();
                    }
                } catch (Exception e) {
                    reset();
                }
            }

            /**
             * If a variable-length parse changed the array size, a new array comes from U.clone.
             * Otherwise the values are copied in place, so an array obtained earlier from
             * getCurrentValue shows the defaults again.
             */
            public void reset() {
                if (defaults.length != values.length) {
                    values = U.clone(defaults);
                } else {
                    for (int i = 0; i < defaults.length; i++) {
                        values[i] = defaults[i];
                    }
                }
            }

            /**
             * The clone is given the same defaults array reference and the same size mode.
             */
            public ParamDescriptor getClone(Action clonedA) {
                return new IAParamDescriptor(name, defaults, clonedA, fixedSize);
            }
        }

        /**
         * Contract that Action relies on to parse query values by name, reset them, copy them to
         * clones and render them back into links.
         */
        public static interface ParamDescriptor {

            public String getName();

            public String getValueString();

            public void parse(String value);

            public void reset();

            public ParamDescriptor getClone(Action a);

            public String getChangedLink(String changedValue);

            public String getChangedLink(Action a, String changedValue);
        }

        public static abstract class ParamDescriptorBase implements ParamDescriptor {

            /**
             * The action whose link this descriptor rewrites. It is null for session descriptors,
             * which must then be given an action explicitly.
             */
            final Action action;
            final String name;

            public ParamDescriptorBase(Action action, String name) {
                this.action = action;
                this.name = name;
            }

            public String getChangedLink(String changedValue) {
                return getChangedLink(null, changedValue);
            }

            /**
             * Exactly one of a and the bound action must be non-null. Both null throws
             * NullPointerException and both set throws UnsupportedOperationException. The result
             * is that action's link with this descriptor's value replaced by changedValue.
             */
            public String getChangedLink(Action a, String changedValue) {
                if (a == null && action == null) {
                    throw new NullPointerException();
                }
                if (a != null && action != null) {
                    throw new UnsupportedOperationException();
                }
                Action aa = a == null ? action : a;
                return aa.getLink(this, changedValue);
            }

            public String getName() {
                return name;
            }
        }

        /**
         * Cleared by reset; it is not used in building links.
         */
        String name = null;
        String prefix = null;
        S session = null;
        Server server = null;

        final void registerServer(Server server) {
            this.server = server;
        }

        public Server getServer() {
            return server;
        }
        /**
         * Created on first use. The order of addition sets the order of parameters in generated
         * links and the order in which setParam matches names.
         */
        Vector<ParamDescriptor> pds = null;

        /**
         * The new descriptor is bound to getActionForNewPD(), which is this action, or null for a
         * Session, and is then passed to the postProcessNewPD hook.
         */
        public IParamDescriptor addIParamDescriptor(String name, int defv) {
            if (pds == null) {
                pds = new Vector<ParamDescriptor>();
            }
            IParamDescriptor ret = new IParamDescriptor(name, defv, getActionForNewPD());
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        public DParamDescriptor addDParamDescriptor(String name, double defv) {
            if (pds == null) {
                pds = new Vector<ParamDescriptor>();
            }
            DParamDescriptor ret = new DParamDescriptor(name, defv, getActionForNewPD());
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        public IAParamDescriptor addIAParamDescriptor(String name, int[] defv, boolean strict) {
            if (pds == null) {
                pds = new Vector<ParamDescriptor>();
            }
            IAParamDescriptor ret = new IAParamDescriptor(name, defv, getActionForNewPD(), strict);
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        /**
         * Does nothing here; Session overrides it to reset each descriptor as soon as it is added.
         */
        void postProcessNewPD(ParamDescriptorBase d) {
        }

        Action getActionForNewPD() {
            return this;
        }

        /**
         * Must return a new instance of the concrete action. Parameter descriptors exist on the
         * copy only if that instance creates them itself, because getClone copies nothing beyond
         * prefix, session and server.
         */
        public abstract Action initClone();

        /**
         * Final so that every clone is guaranteed the registered prefix and server; without the
         * server, getLink could not reach the link transformer.
         */
        public final Action getClone(S session) {
            Action ret = initClone();
            ret.prefix = prefix;
            ret.session = session;
            ret.server = server;
            return ret;
        }

        public boolean isSingle() {
            return false;
        }

        /**
         * Clears the name and restores every declared parameter to its default; getStaticAction
         * calls this before applying query values.
         */
        public void reset() {
            name = null;
            if (pds != null) {
                for (int i = 0; i < pds.size(); i++) {
                    pds.get(i).reset();
                }
            }
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLink() {
            return getLink((ParamDescriptor) null, (String) null);
        }

        /**
         * Produces the path part, for example "/exit" for prefix "exit".
         */
        void appendActionLink(StringBuffer b) {
            b.append('/');
            b.append(prefix);
        }

        public S getSession() {
            return session;
        }

        /**
         * Looks in the buffer for an existing '?' to decide between '?' and '&'; a null newValue
         * writes the parameter's current value.
         */
        void appendSingleParameter(StringBuffer b, ParamDescriptor param, String newValue) {
            if (b.indexOf("?") < 0) {
                b.append('?');
            } else {
                b.append('&');
            }
            b.append(param.getName());
            b.append('=');
            if (newValue == null) {
                b.append(param.getValueString());
            } else {
                b.append(newValue);
            }
        }

        /**
         * Writes every declared parameter with its current value except the changed one, then
         * appends the changed one last with newValue. With a=1, b=2 and a changed to 5 this gives
         * "?b=2&a=5". A changed descriptor that this action does not own, such as the session's
         * bodyFontSize, is still appended.
         */
        void appendActionParameters(StringBuffer b, Server.Action.ParamDescriptor changed, String newValue) {
            boolean paramAppended = false;
            if (pds != null && pds.size() > 0) {
                for (int i = 0; i < pds.size(); i++) {
                    ParamDescriptor pd = pds.get(i);
                    if (changed != null && changed == pd) {
                        continue;
                    }
                    if (paramAppended) {
                        b.append('&');
                    } else {
                        paramAppended = true;
                        b.append('?');
                    }
                    b.append(pd.getName());
                    b.append('=');
                    b.append(pd.getValueString());
                }
            }
            if (changed != null) {
                if (paramAppended) {
                    b.append('&');
                } else {
                    paramAppended = true;
                    b.append('?');
                }
                b.append(changed.getName());
                b.append('=');
                b.append(newValue);
            }
        }

        /**
         * Same as the single version, but skips every descriptor listed in changed and then
         * appends changed[i] paired with newValue[i], in array order.
         */
        void appendActionParameters(StringBuffer b, ParamDescriptor[] changed, String[] newValue) {
            boolean paramAppended = false;
            if (pds != null && pds.size() > 0) {
                for (int i = 0; i < pds.size(); i++) {
                    ParamDescriptor pd = pds.get(i);
                    if (changed != null) {
                        boolean c = false;
                        for (int j = 0; j < changed.length; j++) {
                            if (changed[j] == pd) {
                                c = true;
                                break;
                            }
                        }
                        if (c) {
                            continue;
                        }
                    }
                    if (paramAppended) {
                        b.append('&');
                    } else {
                        paramAppended = true;
                        b.append('?');
                    }
                    b.append(pd.getName());
                    b.append('=');
                    b.append(pd.getValueString());
                }
            }
            if (changed != null) {
                for (int i = 0; i < changed.length; i++) {
                    if (paramAppended) {
                        b.append('&');
                    } else {
                        paramAppended = true;
                        b.append('?');
                    }
                    b.append(changed[i].getName());
                    b.append('=');
                    b.append(newValue[i]);
                }
            }
        }

        /**
         * Builds "/prefix?..." and passes it through the server's page-link transformer; server
         * must already be set by registerServer or getClone.
         */
        public String getLink(ParamDescriptor changed, String newValue) {
            StringBuffer b = new StringBuffer();
            appendActionLink(b);
            appendActionParameters(b, changed, newValue);
            return server.tpagelink.encode(b.toString());
        }

        public String getLink(ParamDescriptor[] changed, String[] newValue) {
            StringBuffer b = new StringBuffer();
            appendActionLink(b);
            appendActionParameters(b, changed, newValue);

            return server.tpagelink.encode(b.toString());
        }

        /**
         * Gives value to the first descriptor with that name and returns true. It returns false
         * when the name is null, when the action has no descriptors, or when no name matches,
         * which is how getStaticAction decides whether the session consumed a parameter.
         */
        public boolean setParam(String name, String value) {
            if (pds == null) {
                return false;
            }
            if (name == null) {
                return false;
            }
            for (int i = 0; i < pds.size(); i++) {
                ParamDescriptor pd = pds.get(i);
                if (name.equals(pd.getName())) {
                    pd.parse(value);
                    return true;
                }
            }
            return false;
        }

        public abstract void execute(ServerConnection conn);

        /**
         * A HEAD request gets the connection's full HTML response with a null body argument,
         * unless a subclass overrides this.
         */
        public void executeHead(ServerConnection conn) {
            conn.respondHTMLFull(null);
        }
    }

    /**
     * Filter for static resources; receives a reader over the resource, the output printer and the
     * shared session.
     */
    public static interface TextProcessor {

        public void process(BufferedReader rd, Printer wr, Session s);
    }

    /**
     * encode is applied to every generated link; decode is meant to reverse it.
     */
    public static interface LinkTransformer{
        public String encode(String link);
        public String decode(String link);
    }
    
    public static class IdentityLinkTransformer implements LinkTransformer{
        public String encode(String link){
            return link;
        }
        public String decode(String link){
            return link;
        }
    }
    
    /**
     * "Universal transformer". Packs parameters after prefix.
     */
    public static class PackerLinkTransformer implements LinkTransformer{
        
        String prefix;
        public PackerLinkTransformer(String prefix){
            this.prefix = prefix;
        }
        
        
        /**
         * Form-encodes the whole link as a single token after prefix, so prefix "/p/" with
         * "/exit?confirm=true" gives "/p/%2Fexit%3Fconfirm%3Dtrue". Returns null if UTF-8 is
         * unavailable.
         */
        public String encode(String link) {
            try {
                return prefix+URLEncoder.encode(link, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                LogFactory.getLog(PackerLinkTransformer.class).error("Error packing link " + link, ex);
                return null;
            }
        }

        public String decode(String link) {
            // A null link is treated as empty, so the decode result is "".
            if(link == null)link ="";
            try {
                return URLDecoder.decode(link, "UTF-8");    
            } catch (UnsupportedEncodingException ex) {
                LogFactory.getLog(PackerLinkTransformer.class).error("Error unpacking link " + link, ex);
                return null;
            }
        }
    }
        
    /**
     * Default filter that copies the resource line by line; subclasses override printLine to
     * rewrite single lines.
     */
    public static class SimpleProcessor implements Server.TextProcessor {

        public void printLine(Printer wr, String line) {
            wr.println(line);
        }

        /**
         * Reads to end of stream. An exception is reported on stderr and stops the copy, so the
         * output may be cut short.
         */
        public void process(BufferedReader rd, Printer wr, Session s) {
            try {
                String l;
                while ((l = rd.readLine()) != null) {
                    printLine(wr, l);
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Modelled as an Action so it can reuse parameter parsing. Its descriptors are bound to no
     * action and are reset when added, so bodyFontSize starts at 10. It is never cloned or
     * executed; both of those methods throw.
     */
    public static class Session extends Action {

        Action.IParamDescriptor bodyFontSize;

        public Session(Server server) {
            // Registered here because a session never goes through setStaticAction, and
            // fontSizeChangeLinks needs the server's link transformer.
            registerServer(server);
            bodyFontSize = addIParamDescriptor("bodyFontSize", 10);
        }

        public Action initClone() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void execute(ServerConnection conn) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        Action getActionForNewPD() {
            return null;
        }

        void postProcessNewPD(ParamDescriptorBase d) {
            super.postProcessNewPD(d);
            d.reset();
        }

        /**
         * Builds a decrease link and an increase link onto action a, with bodyFontSize set to the
         * current value minus and plus one, clamped to the range 1 to 1000. A current value of 1
         * gives 1 and 2. The descriptor has no bound action, so a must not be null. Icon paths go
         * through the plain link transformer.
         */
        public String fontSizeChangeLinks(Action a) {
            int cv = bodyFontSize.getCurrentValue();
            int lv = cv - 1;
            int hv = cv + 1;
            if (lv < 1) {
                lv = 1;
            }
            if (hv > 1000) {
                hv = 1000;
            }
            
            return "<a href=\"" + bodyFontSize.getChangedLink(a, "" + lv) + "\">"
            	+ "<img src=\"" + server.getTLink().encode("/static/icons/decfs16.png")
            	+ "\" border=\"0\" style=\"vertical-align:middle;\" alt=\"Decrease font size\"/>" + "</a>"
            	+ "&nbsp;<a href=\"" + bodyFontSize.getChangedLink(a, "" + hv) + "\">"
            	+ "<img src=\"" + server.getTLink().encode("/static/icons/incfs16.png")
            	+ "\" border=\"0\" style=\"vertical-align:middle;\" alt=\"Increase font size\"/>"
            	+ "</a>";
            	
        }
    }

    /**
     * Abstraction of the incoming request that a socket-based implementation provides.
     */
    public static interface Request {

        public boolean isEmbedRequired();

        public String getRequestURI();

        public String getMethod();

        public boolean isHead();

        public boolean isGet();
    }

    public static interface Response {

        public void sendRedirect(String target);

        public void setCSS(String url);

        public void setTitle(String title);

        public void sendError(int code, String string);

        public void setContentType(String contentType);

        public PrintWriter getWriter();

        public OutputStream getOutputStream();

        public void close();
    }

    public static class RequestFromSocket implements Request {

        Log log = LogFactory.getLog(RequestFromSocket.class);
        String method;
        boolean head, get;
        String req;

        /**
         * Reads only the first request line, decoded as ISO-8859-1. "GET /static/style.css
         * HTTP/1.0" gives method GET and req "static/style.css", with any query string kept. A
         * closed connection or a line missing its path token makes the tokenizer throw; the
         * exception is logged and rethrown.
         */
        public RequestFromSocket(Socket sock) throws Exception {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "8859_1"));
                String request = in.readLine();
                if (log.isDebugEnabled()) {
                    log.debug("Request received: " + request);
                }
                StringTokenizer tok = new StringTokenizer(request);
                method = tok.nextToken();
                get = method.equals("GET");
                head = method.equals("HEAD");
                req = tok.nextToken();
                while (req.startsWith("/")) {
                    req = req.substring(1);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Error processing request", e);
                }
                throw e;
            }
        }

        public boolean isEmbedRequired() {
            return false;
        }

        public String getRequestURI() {
            return req;
        }

        public String getMethod() {
            return method;
        }

        public boolean isGet() {
            return get;
        }

        public boolean isHead() {
            return head;
        }
    }

    /**
     * Writes a bare HTTP/1.0 response directly to the socket. The state must run constructed to
     * ctypeset to streamRequested to closed. Redirects and errors require constructed, and a
     * writer or stream is handed out only after setContentType, and only once.
     */
    public static class ResponseFromSocket implements Response {

        enum states {
            constructed, ctypeset, closed, streamRequested
        }
        Log log = LogFactory.getLog(ResponseFromSocket.class);
        OutputStream out;
        String contentType = null;
        states state;
        PrintWriter w = null;
        public static final String ctypeTextHtml = "text/html";

        public ResponseFromSocket(Socket s) throws Exception {
            out = s.getOutputStream();
            state = states.constructed;
        }

        /**
         * Sends a 200 HTML page whose zero-delay meta refresh and link point to target; no 3xx
         * status is used. The connection is then closed.
         */
        public void sendRedirect(String target) {
            if (state != states.constructed) {
                throw new IllegalStateException("State is " + state);
            }
            setContentType(ctypeTextHtml);
            PrintWriter pw = getWriter();
            pw.print(
                    "<HTML>\n"
                    + "<HEAD>\n"
                    + "<TITLE>Redirect to start page</TITLE>\n"
                    + "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=" + target + "\">"
                    + "</HEAD>\n"
                    + "<BODY>"
                    + "You are being redirected to <A HREF=\"" + target + "\">" + target + "</A>"
                    + "</BODY>"
                    + "</HTML>"
                    );
            close();
        }

        public void setCSS(String url) {
            // nop
        }

        public void setTitle(String title) {
            // nop
        }

        /**
         * Writes a status line carrying code and msg, a text/plain header and msg as the body,
         * then closes.
         */
        public void sendError(int code, String msg) {
            if (state != states.constructed) {
                throw new IllegalStateException("State is " + state);
            }
            try {
                PrintWriter w = constructPW();
                w.print("HTTP/1.0 ");
                w.print(code);
                w.print(' ');
                w.print(msg);
                w.print("\r\nContent-type: text/plain\r\n\r\n");
                w.println(msg);
                close();
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", e);
                }
                return;
            }
        }

        /**
         * Required before getWriter or getOutputStream, because both check for the ctypeset state.
         */
        public void setContentType(String contentType) {
            this.contentType = contentType;
            state = states.ctypeset;
        }

        PrintWriter constructPW() throws UnsupportedEncodingException {
            // Autoflush is on, and characters are written as ISO-8859-1 to match the request
            // decoding.
            return new PrintWriter(new OutputStreamWriter(out, "8859_1"), true);
        }

        /**
         * Writes the 200 status and Content-type header before returning the writer, and keeps it
         * in w so that close flushes it ahead of the raw stream.
         */
        public PrintWriter getWriter() {
            if (state != states.ctypeset) {
                throw new IllegalStateException("State is " + state);
            }
            try {
                state = states.streamRequested;
                w = constructPW();
                w.print("HTTP/1.0 200 OK\r\n");
                w.print("Content-type: ");
                w.print(contentType);
                w.print("\r\n\r\n");
                return w;
            } catch (UnsupportedEncodingException ex) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", ex);
                }
                return null;
            }
        }

        /**
         * Header bytes use the platform default charset. If the header write fails, the response
         * is closed and null is returned.
         */
        public OutputStream getOutputStream() {
            if (state != states.ctypeset) {
                throw new IllegalStateException("State is " + state);
            }
            state = states.streamRequested;
            try {
                out.write("HTTP/1.0 200 OK\r\n".getBytes());
                out.write("Content-type: ".getBytes());
                out.write(contentType.getBytes());
                out.write("\r\n\r\n".getBytes());
                return out;
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", e);
                }
                close();
                return null;
            }
        }

        /**
         * Flushes and closes the writer before the underlying stream; the state becomes closed
         * even if an IOException occurs.
         */
        public void close() {
            try {
                if (w != null) {
                    w.flush();
                    w.close();
                }
                out.flush();
                out.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", e);
                }
            }
            state = states.closed;
        }
    }

    /**
     * One registration: complete means the path must equal prefix exactly; otherwise the remainder
     * of the path is appended to mount.
     */
    public static class StaticMap {

        String prefix, mount;
        boolean complete;
        TextProcessor processor;

        public StaticMap(String prefix, String mount, boolean complete, TextProcessor proc) {
            this.prefix = prefix;
            this.mount = mount;
            this.complete = complete;
            this.processor = proc;
        }

        /**
         * Lookup result: the resource path, the filter (which may be null) and the shared session.
         */
        public static class MapResult<S extends Session> {

            public String mapped = null;
            public TextProcessor processor = null;
            public S session = null;
        }
    }

    /**
     * Sends the fixed target as an HTML refresh redirect; the clone carries the same target and
     * declares no parameters.
     */
    public static class ActionExternalRedirect extends Action {

        String target;

        public ActionExternalRedirect(String target) {
            this.target = target;
        }

        public Action initClone() {
            return new ActionExternalRedirect(target);
        }

        public void execute(ServerConnection conn) {
            conn.response.sendRedirect(target);
        }
    }

    /**
     * An inner class, so it reads and writes the enclosing server's state. The first request shows
     * a confirmation page. A request carrying confirm=true, or any request once stopping has
     * begun, sets state 2, which ends the accept loop.
     */
    public class ActionExit extends Action {

        public void reset() {
            super.reset();
        }

        /**
         * Consumes only confirm=true; every other name and value returns false and is ignored.
         */
        public boolean setParam(String name, String value) {
            if (name.equals("confirm") && "true".equals(value)) {
                confirmed = true;
                return true;
            }
            return false;
        }

        /**
         * Starts false on each clone, so confirmation has to come from the same request's query.
         */
        boolean confirmed = false;

        public void execute(ServerConnection conn) {
            if (state == 2 || confirmed) {
                state = 2;
                HTMLCreator resp = conn.respondHTMLCreator("Stop server");
                resp.h1("Stop server");
                resp.text("Server stop requested");
                resp.p("Please refresh data");
                resp.close();
            } else {
                HTMLCreator resp = conn.respondHTMLCreator("Stop server");
                resp.h1("Stop server");                
                resp.p("Stop server?");
                // The confirm link goes through the connection's page-link transformer, so it
                // stays valid under a packing transformer.
                resp.text("<center><a href=\"" + conn.getTPLink().encode("/exit?confirm=true") + "\">Stop</A>"
                        + " | <a href=\"" + conn.getTPLink().encode("/") + "\">No, take me to the start page</a></center>");
                resp.close();
            }
            
        }

        /**
         * Creates a new instance bound to the same enclosing server.
         */
        public Action initClone() {
            return new ActionExit();
        }
    }
}
