/*
 * Serves a browsable web view of a hierarchical clustering result. The constructor creates a
 * Server and registers one action object per URL path. The HTML pages do not embed molecule data;
 * instead they put URLs of the image, bar and text actions into img tags and download links, so
 * one page view leads to further requests to those actions. Display settings that several pages
 * share (table size, image size, show/hide toggles) live in the per-session CSSession, while each
 * action declares its own parameters as descriptors. Statistics are computed once on first use and
 * cached, and a GroupCache supplies group lists filtered and sorted by level and mode.
 */
package beldetia.clustering.server.clustorServer;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityGroup;
import beldetia.clustering.backend.EntityProperties;
import beldetia.clustering.backend.HC;
import beldetia.clustering.backend.HierarchicEntityGroup;
import beldetia.clustering.backend.TreeNodeEntityGroup;
import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.backend.oa.OAWrStat;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.server.Server;
import beldetia.clustering.server.ServerConnection;
import beldetia.clustering.tools.simplexml.create.HTMLCreator;
import beldetia.clustering.tools.simplexml.create.HTMLCreator.HAlign;
import beldetia.clustering.util.IntStat;
import beldetia.clustering.util.RAIterator;
import beldetia.common.util.IntVector;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as the server's session factory, and holds the clustering result, the format factory and
 * the group cache that every inner action class reads through the enclosing instance.
 */
public class CS implements Server.NewSessionCallback<CS.CSSession> {

    /**
     * Shared by the inner action classes, which log through the enclosing instance;
     * GetClusterReprImage names it explicitly as CS.this.log inside setParam.
     */
    Log log = LogFactory.getLog(CS.class);

    Server srv;
    Clustor clus;
    ChemFormatFactory cff;

    /**
     * Stays null until the first getStat call, which fills it.
     */
    OAWrStat oawrstat = null;

    /**
     * Kept so ShowSingleCluster can build a link into the matrix page from the matrix action's own
     * cgt and rgt descriptors; the instance stored here is the one registered for show/matrix.
     */
    ShowMatrix showmatrix;
    ShowSingleStructure showsinglestructure;
    GroupCache gc;

    /**
     * The group cache is built from the same HC tree that the actions later query, so group ids on
     * every page refer to one tree.
     */
    public CS(ChemFormatFactory cff,Clustor clus) throws IOException {
        srv = new Server(this);
        this.clus = clus;
        this.cff = cff;
        gc = new GroupCache(clus.getHC());
        
        // A request with an empty path is sent to the overview page.
        srv.setEmptyRedirect("/show/overview");
        srv.setStaticAction("show/overview", new Overview());
        srv.setStaticAction("show/stat", new ShowStatistics());
        srv.setStaticAction("show/clusters", new ShowClusterImages());
        srv.setStaticAction("show/matrix", showmatrix = new ShowMatrix());
        srv.setStaticAction("show/singlecluster", new ShowSingleCluster());
        srv.setStaticAction("show/singlestructure", showsinglestructure = new ShowSingleStructure());

        // The get paths answer with PNG bytes or plain text instead of HTML; the HTML pages
        // reference them in img src attributes and download links.
        srv.setStaticAction("get/cluster/png", new GetClusterReprImage());
        srv.setStaticAction("get/cluster/smiles", new GetClusterReprSmiles());
        srv.setStaticAction("get/allclusters/smiles", new GetAllClusterRepresentants());
        srv.setStaticAction("get/cluster/leavessmiles", new GetClusterMembersSmiles());
        srv.setStaticAction("get/leave/png", new GetLeaveImage());
        srv.setStaticAction("get/leave/smiles", new GetLeaveSmiles());

        // Bar images are drawn per request from query parameters; the statistics, cluster list,
        // single cluster and matrix pages use them as percentage or distance bars.
        srv.setStaticAction("generate/barimage", new GenerateBarImage());

    }
    
    public Server getServer() {
        return srv;
    }

    /**
     * Runs a path through the server's page-link transformer; the header and the cluster grid use
     * it for navigation links.
     */
    String tpl(String l) {
        return srv.getTPageLink().encode(l);
    }

    /**
     * Runs a path through the server's plain link transformer; images, downloads and several
     * in-page links use this one.
     */
    String tl(String l) {
        return srv.getTLink().encode(l);
    }
    
    /**
     * Called by the server when a session starts; the new CSSession starts with the descriptor
     * defaults declared below.
     */
    @Override
    public CSSession initSession(Server server) {
        return new CSSession(server);
    }
    
    /**
     * Holds integer display settings as session-level parameter descriptors. Their values are
     * shared by every page in the session and change through links built with getChangedLink. The
     * class is static and has no enclosing CS instance, so its link helpers call the static
     * getIconImage overload with the session server's link transformer.
     */
    public static class CSSession extends Server.Session {
        
        /**
         * Defaults of 5 columns by 3 rows give 15 items per page in the cluster grid and the
         * member table, with 150 px images.
         */
        Server.Action.IParamDescriptor tableImageSize = addIParamDescriptor("tis",150);
        Server.Action.IParamDescriptor tableCols = addIParamDescriptor("tcc",5);
        Server.Action.IParamDescriptor tableRows = addIParamDescriptor("trc",3);

        /**
         * Show/hide toggles: any nonzero value shows the element, and the toggle links switch
         * between "1" and "0".
         */
        Server.Action.IParamDescriptor clustersShowID = addIParamDescriptor("clustersShowID",1);
        Server.Action.IParamDescriptor clustersShowSize = addIParamDescriptor("clustersShowSize",1);
        Server.Action.IParamDescriptor clustersShowCovBar = addIParamDescriptor("clustersShowCovBar",1);
        
        Server.Action.IParamDescriptor sclusviewShowDist = addIParamDescriptor("sclusviewShowDist",1);
        Server.Action.IParamDescriptor sclusviewShowDistBar = addIParamDescriptor("sclusviewShowDistBa",1);
        Server.Action.IParamDescriptor sclusviewShowID = addIParamDescriptor("sclusviewShowID",1);

        /**
         * Matrix defaults are 10 columns by 5 rows of 120 px images, kept apart from the grid
         * settings above.
         */
        Server.Action.IParamDescriptor matrixCols = addIParamDescriptor("matrixcols",10);
        Server.Action.IParamDescriptor matrixRows = addIParamDescriptor("matrixrows",5);
        Server.Action.IParamDescriptor matrixImageSize = addIParamDescriptor("matriximgsize",120);

        
        public CSSession(Server server) {
            super(server);
            
        }
        
        /**
         * Builds a minus link to the value one lower and a plus link to the value one higher, each
         * clamped to lowerLimit..upperLimit. For example, with value 1 and limits 1..50 the minus
         * link keeps 1 and the plus link sets 2. At a limit, the link still exists but leads to
         * the same value.
         */
        public String plussMinusLinks(Server.Action a,Server.Action.IParamDescriptor pd,int lowerLimit,int upperLimit) {
            int cv = pd.getCurrentValue();
            int lv = cv - 1;
            int hv = cv + 1;
            if (lv < lowerLimit) lv = lowerLimit;
            if (hv > upperLimit) hv = upperLimit;
            return "<a href=\"" + pd.getChangedLink(a,""+lv) + "\">" + CS.getIconImage("minus16.png",getServer().getTLink()) + "</a>&nbsp;"
                    + "<a href=\"" + pd.getChangedLink(a,""+hv) + "\">" + CS.getIconImage("plus16.png",getServer().getTLink()) + "</a>";

        }

        /**
         * Builds zoom links that divide or multiply the value by 1.3, rounded and then clamped.
         * For example, 150 gives 115 (150/1.3 = 115.38) and 195. At 10 with a lower limit of 10,
         * the zoom-out result 8 is raised back to 10, and zoom-in gives 13.
         */
        public String zoomInOutLinks(Server.Action a,Server.Action.IParamDescriptor pd,int lowerLimit,int upperLimit) {
            int cv = pd.getCurrentValue();
            int lv = (int)Math.round(pd.getCurrentValue() / 1.3);
            int hv = (int)Math.round(pd.getCurrentValue() * 1.3);
            if (lv < lowerLimit) lv = lowerLimit;
            if (hv > upperLimit) hv = upperLimit;
            return "<a href=\"" + pd.getChangedLink(a,""+lv) + "\">" + CS.getIconImage("zoom-out16.png",getServer().getTLink()) + "</a>&nbsp;"
                    + "<a href=\"" + pd.getChangedLink(a,""+hv) + "\">" + CS.getIconImage("zoom-in16.png",getServer().getTLink()) + "</a>";

        }
        
        /**
         * Leaf and cluster image size in the grids ranges from 10 to 1920 pixels.
         */
        public String imgResizerLinks(Server.Action a) {
            return zoomInOutLinks(a,tableImageSize,10,1920);
        }

        /**
         * Column and row counts both range from 1 to 50.
         */
        public String tableColCtLinks(Server.Action a) {
            return plussMinusLinks(a,tableCols,1,50);
        }

        public String tableRowCtLinks(Server.Action a) {
            return plussMinusLinks(a,tableRows,1,50);
        }

        
    }

    /**
     * Synchronized so concurrent requests share one computation: the first caller builds and
     * calculates the statistics over the clustering, and later callers get the same cached object.
     */
    public synchronized OAWrStat getStat() {
        if (oawrstat == null) {
            oawrstat = new OAWrStat(2);
            oawrstat.calc(clus);
        }
        return oawrstat;
    }
    
    /**
     * Uses a non-breaking space between links.
     */
    public String getPageLinks(Server.Action a,Server.Action.IParamDescriptor p,int size,int count) {
        return getPageLinks(a, p, size, count, "&nbsp;");
    }

    /**
     * Builds a pager for a list of count items shown size at a time, starting at offset s. The
     * pager has first and previous icons, up to four leading pages, a five-page window around s,
     * up to four trailing pages, and next and last icons. In the window, pages before s that the
     * leading block already covers (at most 4*size) and pages after s that the trailing block
     * covers (at least count-4*size) are skipped. Trace with size=10, count=100, s=50: the leading
     * pages are 1-10 to 31-40, the window shows only the bold 51-60, the trailing pages are 61-70
     * to 91-100, next goes to 60 and last goes to 90.
     */
    public String getPageLinks(Server.Action a,Server.Action.IParamDescriptor p,int size,int count,String sep) {
        StringBuffer seek = new StringBuffer();
        seek.append("<center>");
        int s = p.getCurrentValue();
        // The first-page icon appears whenever the start is past 0. The previous icon needs s
        // greater than size, so at s == size only the first-page icon is shown.
        if (s > 0) {
            seek.append("<a href=\"" + p.getChangedLink(a,0) + "\">" + getIconImage("first16.png") + "</a>");
            seek.append(sep);
        }
        if (s > size) {
            seek.append("<a href=\"" + p.getChangedLink(a,s-size) + "\">" + getIconImage("previous16.png") + "</a>");
            seek.append(sep);
        }

        //4
        int tmps = 0;
        // Leading pages at offsets 0, size, 2*size and 3*size, each shown only if it lies before
        // the current start.
        for (int i = 0; i < 4; i++,tmps+=size) {
            if (tmps < s) {
                seek.append("<a href=\"" + p.getChangedLink(a, tmps) + "\">" + (tmps+1) + "-" + (tmps+size) + "</a>");
                seek.append(sep);
            }
        }

        //5
        tmps = (s-size*2);
        // The window runs from s-2*size to s+2*size. At i == 2 the offset equals s, so neither
        // skip test matches and the current page is always printed. Callers clamp s to at least 0
        // first, so negative offsets fall below s, are at most 4*size, and are skipped.
        for (int i = 0; i < 5; i++,tmps+=size) {
            if ((tmps < s) && (tmps <= size*4)) continue;
            if ((tmps > s) && (tmps >= count-size*4)) continue;
            if (i == 2) {
                // Only the current page's end label is capped at count, so a short final page
                // reads, for example, 91-95 when count is 95.
                seek.append("<b>" + (tmps+1) + "-" + Math.min(tmps+size,count) + "</b>");
                seek.append(sep);
            } else {
                seek.append("<a href=\"" + p.getChangedLink(a, tmps) + "\">" + (tmps+1) + "-" + (tmps+size) + "</a>");
                seek.append(sep);
            }
        }


        //4
        tmps = count-size*4;
        // The last four page offsets, counted back from count. Only those after the current start
        // are printed, which also drops any negative offset when count is below 4*size.
        for (int i = 0; i < 4; i++,tmps+=size) {
            if (tmps > s) {
                seek.append("<a href=\"" + p.getChangedLink(a, tmps) + "\">" + (tmps+1) + "-" + (tmps+size) + "</a>");
                seek.append(sep);
            }
        }

        // The next icon is offered only while another page remains before the final page start,
        // count-size.
        if (s + size < count-size) {
            seek.append("<a href=\"" + p.getChangedLink(a,s+size) + "\">" + getIconImage("next16.png") + "</a>");
            seek.append(sep);
        }
        // The last icon jumps to offset count-size and is shown whenever the current start is
        // before it.
        if (count-size > s) {
            seek.append("<a href=\"" + p.getChangedLink(a,count-size) + "\">" + getIconImage("last16.png") + "</a>");
            seek.append(sep);
        }
        seek.append("</center>");
        return seek.toString();
    }

    String getIconImage(String name) {
        return getIconImage(name,srv.getTLink());
    }

    /**
     * The static form serves CSSession, which has no enclosing instance and passes its own
     * server's transformer. Icon paths are always resolved under /static/icons/.
     */
    static String getIconImage(String name,Server.LinkTransformer t) {
        return "<img src=\"" + t.encode("/static/icons/" + name) + "\" border=\"0\" style=\"vertical-align:middle;\"/>";
    }
    String getIconImage(String name,String alt) {
        return getIconImage(name,alt,srv.getTLink());
    }

    /**
     * The alt text doubles as the tooltip title.
     */
    static String getIconImage(String name,String alt,Server.LinkTransformer t) {
        return getIconImage(name,alt,alt,t);
    }
    
    static String getIconImage(String name,String alt,String title,Server.LinkTransformer t) {
        return "<img src=\"" +  t.encode("/static/icons/" + name) + "\" border=\"0\" style=\"vertical-align:middle;\" alt=\"" + alt + "\" title=\"" + title + "\"/>";
    }
    
    /**
     * Each HTML page calls this right after creating its response, so all pages share the logo
     * block, the session's font-size links and the navigation bar.
     */
    void appendHeader(HTMLCreator p,Server.Action a) {
        p.text(
          "<div id=\"headerimg\">" +
            "<A HREF=\"http://vendor.example\"><img src=\"" + tl("/static/1-powered_100px.gif") + "\" border=\"0\"/></A>" +
          "</div>" +
          "<div id=\"header\">" +

                a.getSession().fontSizeChangeLinks(a) +
                
                "&nbsp;<A HREF=\"" + tpl("/show/overview") + "\">Overview</A>&nbsp;|&nbsp;" +
                "<A HREF=\"" + tpl("/show/stat") + "\">Statistics</A>&nbsp;|&nbsp;" +
                "<A HREF=\"" + tpl("/show/clusters") + "\">Clusters</A>&nbsp;|&nbsp;" +
                "<A HREF=\"" + tpl("/show/matrix") + "\">Matrix</A>&nbsp;|&nbsp;" +
                "<A HREF=\"" + tpl("/exit") + "\">Exit</A><BR>" +
          "</div>"
        ); 
    }

    /**
     * Shows a distance matrix. Columns and rows each list either the groups of level 1 under a
     * GroupCache mode, or the members of one group, and each cell holds the descriptor distance
     * between a column item and a row item. The cgt/rgt values are pairs {kind, value}: kind 0
     * means value is a mode for the filtered level-1 list, and any other kind means value is a
     * group id whose members are listed.
     */
    public class ShowMatrix extends Server.Action<CSSession> {

        public ShowMatrix() {

        }

        /**
         * Returns a new instance, whose descriptors start again from their declared defaults.
         */
        @Override
        public Server.Action initClone() {
            return new ShowMatrix();
        }

        /**
         * cgt and rgt select the column and row sources as described for the class, and cst and
         * rst are the zero-based start offsets into those lists.
         */
        Server.Action.IAParamDescriptor cgt = addIAParamDescriptor("cgt",new int[] {0,0},true);
        Server.Action.IParamDescriptor  cst = addIParamDescriptor("cst",0);
        Server.Action.IAParamDescriptor rgt = addIAParamDescriptor("rgt",new int[] {0,0},true);
        Server.Action.IParamDescriptor  rst = addIParamDescriptor("rst",0);

        /**
         * Builds the mode selector for modes 0 to 6 in three labelled groups (all, no singletons,
         * singletons). The labels match the ones ShowClusterImages uses. sep goes between entries
         * and gsep between groups. A mode is shown bold only while the source kind is 0, so when
         * the axis lists group members every mode is a link, and each link switches the axis back
         * to kind 0.
         */
        String appendClusterSelector(Server.Action.IAParamDescriptor gt, String sep, String gsep) {
            StringBuffer b = new StringBuffer();
            int[] cv = gt.getCurrentValue();
            b.append("<b>All</b>");
            b.append(sep);

            String s;
            int i;
            s = "natural";
            i = 0;
            if ((cv[0] == 0) && (cv[1] == i)) {
                b.append("<b>");
                b.append(s);
                b.append("</b>");
            } else {
                b.append("<a href=\"" + gt.getChangedLink(new int[]{0,i}) + "\">"+s+"</a>");
            }
            b.append(sep);
            s = "desc.s.";
            i = 1;
            if ((cv[0] == 0) && (cv[1] == i)) {
                b.append("<b>");
                b.append(s);
                b.append("</b>");
            } else {
                b.append("<a href=\"" + gt.getChangedLink(new int[]{0,i}) + "\">"+s+"</a>");
            }
            b.append(sep);

            s = "asc.s.";
            i = 2;
            if ((cv[0] == 0) && (cv[1] == i)) {
                b.append("<b>");
                b.append(s);
                b.append("</b>");
            } else {
                b.append("<a href=\"" + gt.getChangedLink(new int[]{0,i}) + "\">"+s+"</a>");
            }
            b.append(gsep);
            b.append("<b>No singletons</b>");
            b.append(sep);
            
            s = "natural";
            i = 3;
            if ((cv[0] == 0) && (cv[1] == i)) {
                b.append("<b>");
                b.append(s);
                b.append("</b>");
            } else {
                b.append("<a href=\"" + gt.getChangedLink(new int[]{0,i}) + "\">"+s+"</a>");
            }
            b.append(sep);
            s = "desc.s.";
            i = 4;
            if ((cv[0] == 0) && (cv[1] == i)) {
                b.append("<b>");
                b.append(s);
                b.append("</b>");
            } else {
                b.append("<a href=\"" + gt.getChangedLink(new int[]{0,i}) + "\">"+s+"</a>");
            }
            b.append(sep);

            s = "asc.s.";
            i = 5;
            if ((cv[0] == 0) && (cv[1] == i)) {
                b.append("<b>");
                b.append(s);
                b.append("</b>");
            } else {
                b.append("<a href=\"" + gt.getChangedLink(new int[]{0,i}) + "\">"+s+"</a>");
            }
            b.append(gsep);
            b.append("<b>Singletons</b>");
            b.append(sep);
            
            s = "natural";
            i = 6;
            if ((cv[0] == 0) && (cv[1] == i)) {
                b.append("<b>");
                b.append(s);
                b.append("</b>");
            } else {
                b.append("<a href=\"" + gt.getChangedLink(new int[]{0,i}) + "\">"+s+"</a>");
            }
            b.append(sep);

            return b.toString();
        }
        
        
        @Override
        public void execute(ServerConnection conn) {
            HTMLCreator c = conn.respondHTMLCreator("Matrix view");
            appendHeader(c,this);

            // These come from the session, so the matrix keeps its size across visits within the
            // session.
            int cols = (getSession().matrixCols.getCurrentValue());
            int rows = (getSession().matrixRows.getCurrentValue());
            int isiz = (getSession().matrixImageSize.getCurrentValue());

            // crepr may be null. In that case group descriptors stay null, and the distance cells
            // for group columns are left out.
            HC.RetrievePropertyObject<CDescriptor> crepr = clus.getClusterRepresentantDescriptor();
            ComparableDescriptor desc = cff.getDescriptor();
            HC.RetrieveDescriptor dr = cff.getRetrieveLeaveDescriptor();

            int colgsize = 0;
            int rowgsize = 0;
            RAIterator<EntityGroup> colg = null;
            RAIterator<Entity> colsg = null;
            // Kind 0 reads a filtered, sorted group list fixed at level 1. Any other kind lists
            // the members of the group whose id is in the second element.
            if (cgt.getCurrentValue()[0] == 0) {
                colg = gc.getFilteredGroup(1, cgt.getCurrentValue()[1]);
                colgsize = colg.size();
            } else {
                colsg = clus.getHC().getTree().getGroup(cgt.getCurrentValue()[1]).iterator();
                colgsize = colsg.size();
            }

            RAIterator<EntityGroup> rowg = null;
            RAIterator<Entity> rowsg = null;
            if (rgt.getCurrentValue()[0] == 0) {
                rowg = gc.getFilteredGroup(1, rgt.getCurrentValue()[1]);
                rowgsize = rowg.size();
            } else {
                rowsg = clus.getHC().getTree().getGroup(rgt.getCurrentValue()[1]).iterator();
                rowgsize = rowsg.size();
            }

            // If the start lies at or past the end, it moves back to show the last full page, and
            // then it is floored at 0. For example, with 23 items, 10 columns and a start of 30,
            // the start becomes 13 (items 14 to 23). With 4 items it becomes -6 and then 0. A
            // start inside the last partial page is left alone.
            if (cst.getCurrentValue()>=colgsize) cst.setCurrentValue(colgsize - cols);
            if (cst.getCurrentValue() < 0) cst.setCurrentValue(0);

            if (rst.getCurrentValue()>=rowgsize) rst.setCurrentValue(rowgsize - rows);
            if (rst.getCurrentValue() < 0) rst.setCurrentValue(0);



            HTMLCreator.TablePrinter t = c.table(HAlign.center);
            HTMLCreator.TableRow r = t.row();
            // The top-left corner spans 3 columns, matching the row selector, label and image
            // columns below. It spans 3 header rows, or 4 when columns are groups, because only
            // groups add a size row.
            r.ecell(3, colg==null?3:4, HAlign.center, 
                    "Columns:&nbsp" +
                    getSession().plussMinusLinks(this, getSession().matrixCols, 1, 50) + "&nbsp;" +
                    "Rows:&nbsp" + getSession().plussMinusLinks(this, getSession().matrixRows, 1, 50) + "<BR>" +
                    "ImgSize:&nbsp" +  getSession().zoomInOutLinks(this, getSession().matrixImageSize, 30,1000)
                    
                    );

            StringBuffer cscell = new StringBuffer();
            cscell.append(appendClusterSelector(cgt,"&nbsp;","&nbsp;|&nbsp;"));
            cscell.append(" ");

            if (colg == null) {
                cscell.append("<b>Group&nbsp;" + cgt.getCurrentValue()[1] + "&nbsp;members:</b>&nbsp;");
            }
            // The pager counts in steps of the column count; the pagers here pass no action to
            // getChangedLink.
            cscell.append(getPageLinks(null,cst,cols,colgsize));


            
            r.hcell(cols, 1, HAlign.center, cscell.toString());
            r.close();
            
            // One slot per visible column. Slots past the end of the list stay null or 0, and a
            // null descriptor later suppresses that column's distance cells.
            CDescriptor cd[] = new CDescriptor[cols];
            int ci[] = new int[cols];
            EntityGroup cg[] = new EntityGroup[cols];
            Entity ce[] = new Entity[cols];
            r = t.row();
            for (int i = 0; i < cols; i++) {
                int idx = i+cst.getCurrentValue();
                if (idx >= colgsize) break;
                if (colg != null) {
                    cg[i] = colg.get(idx);
                    if (crepr != null)
                        cd[i] = crepr.getPropertyObject(cg[i].properties());
                    // A group's id is the index of its properties entity; the cluster image and
                    // single-cluster URLs all use this id.
                    ci[i] = cg[i].properties().indexOfEntity();
                    r.hcell(HAlign.center, "<b>(" + (idx+1) + ") Group ID: " + ci[i] + "</b>");
                } else {
                    ce[i] = colsg.get(idx);
                    // For member columns the descriptor comes from the leaf retriever, and the
                    // leaf index serves as the id.
                    cd[i] = dr.getDescriptor(ce[i]);
                    ci[i] = ce[i].getIndex();
                    r.hcell(HAlign.center, "<b>(" + (idx+1) + ") Node ID: " + ci[i] + "</b>");
                }
            }
            r.close();
            
            r = t.row();
            for (int i = 0; i < cols; i++) {
                int idx = i+cst.getCurrentValue();
                if (idx >= colgsize) break;
                // Clicking a group image sets the columns to {1, id}, which replaces them with
                // that group's members.
                if (colg != null)
                    r.hcell(HAlign.center,
                            "<a href=\"" + cgt.getChangedLink(new int[]{1,ci[i]}) + "\">"+
                                "<img src=\"" +
                                tl("/get/cluster/png?id=" + ci[i] + "&w=" + isiz + "&h=" + isiz) +
                                "\" alt=\"Cluster representant image\" border=\"0\"/>"+
                            "</a>"
                    );
                else
                    r.hcell(HAlign.center,
                            "<img src=\"" +
                            tl("/get/leave/png?id=" + ci[i] + "&w=" + isiz + "&h=" + isiz) +
                            "\" alt=\"Cluster element image\" border=\"0\"/>"
                    );
            }
            r.close();

            // Only group columns get a size row, matching the 4-row span of the corner cell.
            if (colg != null) {
                r = t.row();
                for (int i = 0; i < cols; i++) {
                    int idx = i+cst.getCurrentValue();
                    if (idx >= colgsize) break;
                    if (colg != null)
                        r.hcell(HAlign.center, "size: " + cg[i].size());
                }
                r.close();
            }
            
            CDescriptor rd[] = new CDescriptor[rows];
            int ri[] = new int[rows];
            EntityGroup rg[] = new EntityGroup[rows];
            Entity re[] = new Entity[rows];

            for (int i = 0; i < rows; i++) {
                int idx = i+rst.getCurrentValue();
                if (idx >= rowgsize) break;
                r = t.row();

                // Only the first visible row adds the row selector and pager cell, spanning `rows`
                // rows down the left side.
                if (i == 0) {
                    StringBuffer rscell = new StringBuffer();
                    rscell.append(appendClusterSelector(rgt,"<br>","<br><hr><br>"));
                    rscell.append("<BR><BR><BR>");
                    if (rowg == null) {
                        rscell.append("<b>Group&nbsp;" + rgt.getCurrentValue()[1] + "&nbsp;members:</b><BR><BR><BR>");
                    }
                    rscell.append(getPageLinks(null,rst,rows,rowgsize,"<BR>"));
                    r.hcell(1,rows, HAlign.center, rscell.toString());
                }
                
                if (rowg != null) {
                    rg[i] = rowg.get(idx);
                    ri[i] = rg[i].properties().indexOfEntity();
                    if (crepr != null)
                        rd[i] = crepr.getPropertyObject(rg[i].properties());

                    r.hcell(HAlign.center,
                            "<B>(" + (idx+1) + ")" + "<BR><BR>" +
                            "Group ID:<BR>" + ri[i]+ "<BR><BR>" +
                            "size:<BR>" + rg[i].size()+""
                        );

                    r.hcell(HAlign.center,
                            "<a href=\"" + rgt.getChangedLink(new int[] {1,ri[i]}) + "\">"+
                                "<img src=\"" +
                                tl("/get/cluster/png?id=" + ri[i] + "&w=" + isiz + "&h=" + isiz) +
                                "\" alt=\"Cluster representant image\" border=\"0\"/>"+
                            "</a>" 
                            );
                    
                } else {
                    re[i] = rowsg.get(idx);
                    ri[i] = re[i].getIndex();
                    rd[i] = dr.getDescriptor(re[i]);
                    
                    r.hcell(HAlign.center,
                            "<B>(" + (idx+1) + ")" + "<BR><BR>" +
                            "Node ID:<BR>" + ri[i] 
                            );
                    r.hcell(HAlign.center,
                            "<img src=\"" +
                            tl("/get/leave/png?id=" + ri[i] + "&w=" + isiz + "&h=" + isiz) +
                            "\" alt=\"Cluster representant image\" border=\"0\"/>");
                }
                
                // Each cell shows the distance to 2 decimals plus a bar of the same value.
                // GenerateBarImage fills the bar only for values above 0 and up to 1; any other
                // distance gives an empty frame.
                for (int j =  0; j < cols; j++) {
                    if (cd[j] != null) {
                        double d = desc.calcDistance(cd[j],rd[i]);
                        r.cell(HAlign.center, TextUtils.formatNumber(d, 2) +
                                "<BR><BR><BR>" +
                                "<img src=\"" +
                                tl("/generate/barimage?w=" + isiz + "&h=7&b1=" + d) +
                                "\" />"
                                );
                    }
                }


                r.close();
            }
            
            t.close();

            c.close();
        }
    }

    /**
     * Shows one leaf structure: its chain of parent clusters if recorded, its image, download
     * links, SMILES and descriptor strings.
     */
    public class ShowSingleStructure extends Server.Action<CSSession> {

        public ShowSingleStructure() {
            
        }

        @Override
        public Server.Action initClone() {
            return new ShowSingleStructure();
        }

        Server.Action.IParamDescriptor id = addIParamDescriptor("id",0);

        Server.Action.IParamDescriptor imgsiz = addIParamDescriptor("imgsiz",200);

        @Override
        public void execute(ServerConnection conn) {
            // The id parameter is a leaf index into the tree, distinct from the group ids used on
            // the cluster pages.
            Entity e = clus.getHC().getTree().getLeaf(id.getCurrentValue());
            String smi = cff.getRetrieveLeaveIntermediate().getPropertyObject(e);
            HC.RetrieveDescriptor retr = cff.getRetrieveLeaveDescriptor();
            ComparableDescriptor desc = cff.getDescriptor();

            CDescriptor dd = retr.getDescriptor(e);
            
            HTMLCreator c = conn.respondHTMLCreator("Structure");
            appendHeader(c,this);
            c.h1("Single structure view");

            boolean parentsDisplayed = false;
            // The parent table appears only when first-parent ids are stored for leaves and this
            // leaf's value is nonzero; the code treats 0 as having no parent.
            if (clus.isLeavesFirstParentIDStored()) {
                if (clus.getLeavesFirstParentID().getPropertyInt(e) != 0) {
                    parentsDisplayed = true;
                    c.h2("Parent cluster(s)");
                    c.p("Here the clusters containing the selected structure are displayed." +
                            " The last cluster is the immediate parent of this structure." +
                            " The firs displayed cluster is the one assigned to the highest hierarchy level.");

                    int pi = clus.getLeavesFirstParentID().getPropertyInt(e);
                    EntityGroup g = clus.getHC().getTree().getGroup(pi);

                    // fps and fpsiz are parallel lists of ids and sizes. They start at the leaf's
                    // immediate parent and climb through each group's first-parent id.
                    IntVector fps = new IntVector();
                    IntVector fpsiz = new IntVector();
                    
                    fps.add(pi);
                    fpsiz.add(g.size());
                    if (clus.isFirstParentIDStored())
                        if (clus.getFirstParentID().getPropertyInt(g.properties()) != 0) {
                            EntityGroup gg = g;
                            // The walk ends at a parent id of 0 or after 20 entries, which bounds
                            // the loop whatever the stored chain contains.
                            while (fps.size() < 20) {
                                int fpi = clus.getFirstParentID().getPropertyInt(gg.properties());
                                if (fpi == 0) break;
                                fps.add(fpi);
                                gg = clus.getHC().getTree().getGroup(fpi);
                                fpsiz.add(gg.size());
                            }
                        }
                    HTMLCreator.TablePrinter t = c.table(HAlign.center);
                    HTMLCreator.TableRow r = t.row();
                    r.hcell(fps.size(), 1, HAlign.center, "Parents");
                    r.close();
                    
                    r = t.row();
                    // Printed in reverse so the highest-level cluster comes first and the
                    // immediate parent last.
                    for (int i = fps.size()-1; i >= 0; i--) {
                        int fid = fps.get(i);
                        r.hcell(HAlign.center, "ID=" + fid + " Size=" + fpsiz.get(i));
                    }
                    r.close();
                    
                    r = t.row();
                    for (int i = fps.size()-1; i >= 0; i--) {
                        int fid = fps.get(i);
                        r.cell(HAlign.center, 
                                "<a href=\"" + tl("/show/singlecluster?id="+fid) + "\">" +
                                "<img src=\"" + tl("/get/cluster/png?id=" + fid) + "&w=" + getSession().tableImageSize.getCurrentValue() + "&h=" + getSession().tableImageSize.getCurrentValue() + "\" border=\"0\" />"+
                                "</a>"
                                );
                    }
                    r.close();
                    t.close();
                }
            }


            if (parentsDisplayed) c.h2("Selected structure");
            HTMLCreator.TablePrinter t = c.table(HAlign.center);
            HTMLCreator.TableRow r = t.row();
            // The image cell spans 4 rows: Id, Download, the external sketch link row, and Image
            // size.
            r.hcell(1,4, HAlign.center,
                    "<img src=\"" +
                    tl("/get/leave/png?id=" + id.getCurrentValue() + "&w=" + imgsiz.getCurrentValue()+"&h=" +imgsiz.getCurrentValue()) +
                    "\" alt=\"Structure\" border=\"0\"/>"
                    );
            r.hcell(HAlign.left, "Id");
            r.cell(""+id.getCurrentValue());
            r.close();
            
            r = t.row();
            // The Download header spans two rows: the SMILES file link and the external sketch
            // link.
            r.hcell(1,2, HAlign.left, "Download");
            r.cell("<a href=\"" + tl("/get/leave/smiles?id="+id.getCurrentValue()) + "\">" +"smiles" + "</a>");

            r.close();
            r = t.row();
            String smie = smi;
            // If encoding throws, the error is logged and the raw SMILES string is used in the URL
            // instead.
            try {
                smie = URLEncoder.encode(smi,"UTF-8");
            } catch (Exception ex) {
                if (log.isErrorEnabled())
                    log.error("Exception processing smiles",ex);
            }
            r.cell("<a href=\"http://vendor.example/marvin/sketch/index.jsp?mol=" + smie + "\">" + "Open in marvin demo" + "</a>");

            r.close();
            
            r = t.row();
            r.hcell(HAlign.left, "Image size");
            // The image size range is 10 to 10000, wider than the grid image limit.
            r.cell(HAlign.center, getSession().zoomInOutLinks(null, imgsiz, 10, 10000));


            r.close();
            t.close();


             c.p("");
            t = c.table(HAlign.left,"100%");
            
            r = t.row();
            r.hcell(HAlign.left, "SMILES");
            r.cell(HAlign.left, smi);
            r.close();

            r = t.row();
            r.hcell(HAlign.left, "Descriptor (serialized)");
            // Serialized descriptors can be long unbroken strings; makeWrappable inserts spaces so
            // the table cell can wrap.
            r.cell(HAlign.left, makeWrappable(desc.toString(dd)));
            r.close();


            r = t.row();
            r.hcell(HAlign.left, "Descriptor (human readable)");
            r.cell(HAlign.left, makeWrappable(desc.toHumanReadableString(dd)));
            r.close();

            
            t.close();
        }
    }
    
    /**
     * Tabs take precedence: if the string has any, each tab becomes a space and pipes are left
     * alone. Otherwise each | gets a space on both sides (the replacement string unescapes to " |
     * "), so "1|2|3" becomes "1 | 2 | 3". A string with neither is returned unchanged.
     */
    public static String makeWrappable(String s) {
        if (s.indexOf('\t') >= 0) {
            return s.replace('\t', ' ');
        } else if (s.indexOf('|') >= 0) {
            return s.replaceAll("\\|", "\\ \\|\\ ");
        }
        return s;
    }

    /**
     * Shows one group: its parent chain, its representant and facts about it, its direct subtrees,
     * and a paged table of its member leaves with optional distances to the representant.
     */
    public class ShowSingleCluster extends Server.Action<CSSession> {

        public ShowSingleCluster() {

        }
        
        @Override
        public Server.Action initClone() {
            return new ShowSingleCluster();
        }

        /**
         * id is a group id, imgsiz is the main image size, and startno is the member table's start
         * offset.
         */
        Server.Action.IParamDescriptor id = addIParamDescriptor("id",0);
        Server.Action.IParamDescriptor imgsiz = addIParamDescriptor("imgsiz",200);
        Server.Action.IParamDescriptor startno = addIParamDescriptor("startno",0);
        Server.Action.IParamDescriptor ststartno = addIParamDescriptor("ststartno",0);

        @Override
        public void execute(ServerConnection conn) {

            HC.RetrieveDescriptor ld = cff.getRetrieveLeaveDescriptor();
            HC.RetrievePropertyObject<CDescriptor> gd = clus.getClusterRepresentantDescriptor();
            ComparableDescriptor desc = clus.getDesc();
            // Distance display needs the leaf descriptor retriever, the representant descriptor
            // and the descriptor comparator. If any one is missing, the distance toggles and
            // distance rows are omitted.
            boolean distAvailable = (ld != null) && (gd != null) && (desc != null);

            HTMLCreator c = conn.respondHTMLCreator("Clusters");
            appendHeader(c,this);
            
            c.h1("Single cluster view");
            EntityGroup g = clus.getHC().getTree().getGroup(id.getCurrentValue());

            boolean parentsDisplayed = false;
            // Unlike the structure page, the chain starts from the group's own first parent, so
            // the selected cluster is not in the table. The walk stops at id 0 or after 20
            // entries.
            if (clus.isFirstParentIDStored()) {
                if (clus.getFirstParentID().getPropertyInt(g.properties()) != 0) {
                    parentsDisplayed = true;
                    c.h2("Parent nodes");
                    c.p("Here all the enclosing clusters are displayed. These clusters are the" +
                            " \"parents\" of the selected cluster. The first (leftmost) displayed cluster" +
                            " is at the highest level meaning that it is the widest one enclosing the selected cluster." +
                            " This representation can be considered as the route from a root cluster to the displayed one." +
                            " (Note that each cluster displayed in this table represents a different level in the clustering hierarchy.)");

                    
                    IntVector fps = new IntVector();
                    IntVector fpsiz = new IntVector();
                    EntityGroup gg = g;
                    while (fps.size() < 20) {
                        int fpi = clus.getFirstParentID().getPropertyInt(gg.properties());
                        if (fpi == 0) break;
                        fps.add(fpi);
                        gg = clus.getHC().getTree().getGroup(fpi);
                        fpsiz.add(gg.size());
                    }
                    HTMLCreator.TablePrinter t = c.table(HAlign.center);
                    HTMLCreator.TableRow r = t.row();
                    r.hcell(fps.size(), 1, HAlign.center, "Parents");
                    r.close();

                    r = t.row();
                    for (int i = fps.size()-1; i >= 0; i--) {
                        int fid = fps.get(i);
                        r.hcell(HAlign.center, "ID=" + fid + " Size=" + fpsiz.get(i));
                    }
                    r.close();

                    r = t.row();
                    for (int i = fps.size()-1; i >= 0; i--) {
                        int fid = fps.get(i);
                        r.cell(HAlign.center, 
                                "<a href=\"" + tl("/show/singlecluster?id="+fid) + "\">" +
                                "<img src=\"" + tl("/get/cluster/png?id=" + fid) + "&w=" + getSession().tableImageSize.getCurrentValue() + "&h=" + getSession().tableImageSize.getCurrentValue() + "\" border=\"0\" />"+
                                "</a>"
                                );
                    }
                    r.close();
                    t.close();
                }
            }
            // Whether individual leaves are stored. It decides the row span of the image cell and
            // whether the member section and its controls appear.
            boolean sl = clus.getHC().isStoringLeaves();

            if (parentsDisplayed) c.h2("Currently selected cluster");
            c.p("The followng table shows the currently selected cluster, cluster informations and download links.");
            HTMLCreator.TablePrinter t = c.table(HAlign.center);

            CDescriptor gdesc = null;
            if (distAvailable) gdesc = gd.getPropertyObject(g.properties());
            
            HTMLCreator.TableRow r = t.row();
            // The image spans 7 info rows (ID, hierarchy, size, coverage, two download rows,
            // cluster image size). With stored leaves it spans 4 more (leaf image size, columns,
            // rows, show/hide), for 11 rows.
            r.hcell(1, 7 + (sl ? 4 : 0), HAlign.def,
                    "<a href=\"" + tl("/get/cluster/smiles?id="+id.getCurrentValue()) + "\">" +
                        "<img src=\"" +
                        tl("/get/cluster/png?id=" + id.getCurrentValue() + "&w=" + imgsiz.getCurrentValue()+"&h=" +imgsiz.getCurrentValue()) +
                        "\" alt=\"Cluster representant image\" border=\"0\"/>" +
                    "</a>"
                    );
            r.hcell(HAlign.left, "Cluster ID");
            r.cell(HAlign.left, id.getCurrentValue()+"");

            
            r.close();


            r = t.row();
            r.hcell(HAlign.left, "Hierarchy:");
            String hs = null;
            if (g.isHierarchic()) {
                hs = "Subtree count: " + g.getHierarchic().getSubtreeCount();
            } else {
                hs = "No";
            }

            r.cell(HAlign.left, hs);

            r = t.row();
            r.hcell(HAlign.left, "Cluster size");
            r.cell(HAlign.left, g.size() + "");

            r = t.row();
            r.hcell(HAlign.left, "Cluster coverage");
            // Coverage is the group size as a percentage of all stored leaves. For example, 25 of
            // 1000 leaves shows 2.50 %.
            r.cell(HAlign.left, TextUtils.formatNumber(g.size() * 100.0 / clus.getHC().getLeavesCount(), 2) + " %");

            r = t.row();
            r.hcell(1,2, HAlign.left, "Download");
            r.cell(
                    "<a href=\"" + tl("/get/cluster/smiles?id="+id.getCurrentValue()) + "\">" +
                    "Cluster representant" + "</a>");

            r = t.row();
            r.cell(
                    "<a href=\"" + tl("/get/cluster/leavessmiles?id="+id.getCurrentValue()) + "\">" +
                    "Cluster members" + "</a>");

            r = t.row();
            r.cell(1, 1, HAlign.left, "Cluster image size");
            // The cluster image zooms by 0.66 and 1.5 without clamping. For example, 200 becomes
            // 132 or 300.
            r.cell(1, 1, HAlign.center,
                    "<a href=\"" + imgsiz.getChangedLink((int)Math.round(imgsiz.getCurrentValue()*0.66)) + "\">" + getIconImage("zoom-out16.png") + "</a>&nbsp;" +
                    "<a href=\"" + imgsiz.getChangedLink((int)Math.round(imgsiz.getCurrentValue()*1.5)) + "\">" + getIconImage("zoom-in16.png") + "</a>"
                    );
            r.close();
        

            if (sl) {

                r = t.row();
                r.cell(1, 1, HAlign.left, "Leaf image size");
                r.cell(1, 1, HAlign.center, getSession().imgResizerLinks(this));
                r.close();

                r = t.row();
                r.cell(1, 1, HAlign.left, "Columns");
                r.cell(1, 1, HAlign.center, getSession().tableColCtLinks(this));
                r.close();
                r = t.row();
                r.cell(1, 1, HAlign.left, "Rows");
                r.cell(1, 1, HAlign.center, getSession().tableRowCtLinks(this));
                r.close();
                
                r = t.row();
                r.cell(1,1,HAlign.left,"Show/hide");
                StringBuffer sb = new StringBuffer();
                {
                    // Each toggle link sets the opposite value, 1 when it is 0 and 0 otherwise,
                    // and the label is bold while the item is shown.
                    Server.Action.IParamDescriptor ipd = getSession().sclusviewShowID;
                    String ms = "IDs";
                    boolean on = ipd.getCurrentValue() != 0;
                    if (on) ms = "<b>" + ms + "</b>";
                    sb.append("<a href=\"" + ipd.getChangedLink(this,ipd.getCurrentValue() == 0 ? "1" : "0") + "\">" + ms + "</a>");
                    sb.append("&nbsp;");
                }
                if (distAvailable) {
                    Server.Action.IParamDescriptor ipd = getSession().sclusviewShowDist;
                    String ms = "Distance";
                    boolean on = ipd.getCurrentValue() != 0;
                    if (on) ms = "<b>" + ms + "</b>";
                    sb.append("<a href=\"" + ipd.getChangedLink(this,ipd.getCurrentValue() == 0 ? "1" : "0") + "\">" + ms + "</a>");
                    sb.append("&nbsp;");

                    ipd = getSession().sclusviewShowDistBar;
                    ms = "DistanceBar";
                    on = ipd.getCurrentValue() != 0;
                    if (on) ms = "<b>" + ms + "</b>";
                    sb.append("<a href=\"" + ipd.getChangedLink(this,ipd.getCurrentValue() == 0 ? "1" : "0") + "\">" + ms + "</a>");
                }
                r.cell(1,1, HAlign.center, sb.toString());

                // Sets both matrix axes to {1, this id}, so the matrix opens with every member of
                // this group against every other member.
                ShowMatrix sm = showmatrix;
                r.cell(1, 1, HAlign.center,
                        "<a href=\""  + sm.getLink(
                        new Server.Action.ParamDescriptor[] {sm.cgt,sm.rgt},
                        new String[] {sm.cgt.getChangedLink(new int[] {1,id.getCurrentValue()}),  sm.rgt.getChangedLink(new int[] {1,id.getCurrentValue()})}
                        )+"\">" +
                        "This in matrix" + "</a>");
                r.close();

            }



            t.close();


            // Subtrees are listed only for hierarchic groups that have at least one subtree.
            if (g.isHierarchic() && (g.getHierarchic().getSubtreeCount() > 0)) {
                c.h2("Direct subtrees");
                c.p("The following table shows the immediate subtrees of the currently dispalyed cluster." +
                        " These clusters represents the next partition of the current cluster." +
                        " It is possible that some or all of these further partitions are singletons representing one structure." +
                        " (Not that all of the displayed clusters here are assigned to the same level in the hierarchy.)");

                HierarchicEntityGroup hg = g.getHierarchic();
                int co = getSession().tableCols.getCurrentValue();

                int n = hg.getSubtreeCount();
                // Caps the column count at the subtree count so the header span fits. For example,
                // 3 subtrees with 5 columns gives 3 columns.
                if (n < co) co = n;

                t = c.table(HAlign.center);
                r = t.row();
                r.hcell(co, 1, HAlign.center, "Subtrees");
                r.close();

                // Each chunk of co subtrees gets an optional ID row and an image row. Each image
                // links to that subtree's single-cluster page.
                for (int p = 0; p < n; p+=co) {
                    if (getSession().sclusviewShowID.getCurrentValue() != 0) {
                        r = t.row();
                        for (int x = 0; x < co; x++) {
                            if (p+x >= n) break;
                            final EntityGroup gx = hg.getSubtree(p+x);
                            r.cell(HAlign.center, "ID=" + gx.getIndex() + " size=" + gx.size());
                        }
                        r.close();
                    }

                    r = t.row();
                    for (int x = 0; x < co; x++) {
                        if (p+x >= n) break;
                        final EntityGroup gx = hg.getSubtree(p+x);
                        r.cell(HAlign.center,
                                "<a href=\"" + tl("/show/singlecluster?id="+gx.getIndex()) + "\">" +
                                "<img src=\"" +
                                        tl("/get/cluster/png?id=" + gx.getIndex() + "&w=" + getSession().tableImageSize.getCurrentValue() + "&h=" + getSession().tableImageSize.getCurrentValue()) +
                                "\" border=\"0\" />" +
                                "</a>");
                    }
                    r.close();

                }

                t.close();

            }

            if (!sl) {

                c.p("<B>Individual input structures are not stored.</B>");
            } else {

                c.h2("Represented structures");
                c.p("Here all of the structures which are represented by the current cluster are accessible." +
                        " If subtrees are associated to the current cluster then they represent a narrowe grouping of the input structures." +
                        " (Note that the displayed structures are on the same, bottom hierarchy level regardless of the position of the displayed cluster.)");
                
                // ts is the number of members per page, rows times columns.
                int ts = getSession().tableRows.getCurrentValue() * getSession().tableCols.getCurrentValue();
                int n = g.size();
                int ro = getSession().tableRows.getCurrentValue();
                int co = getSession().tableCols.getCurrentValue();

                // Unlike the matrix, this clamps whenever the page would run past the end, so the
                // last page is full when the group has at least ts members. For example, with
                // n=40, ts=15 and startno=30, the start becomes 25 (members 26 to 40). Groups
                // smaller than ts start at 0.
                if (startno.getCurrentValue() + ts > n) startno.setCurrentValue(n-ts);
                if (startno.getCurrentValue() < 0) startno.setCurrentValue(0);

                // An inline pager with the same window rules as getPageLinks, using page size ts
                // and count n, with a fixed non-breaking-space separator.
                int s = startno.getCurrentValue();
                StringBuffer seek = new StringBuffer();
                seek.append("<center>");
                if (s > 0) {
                    seek.append("<a href=\"" + startno.getChangedLink(0) + "\">" + getIconImage("first16.png") + "</a>&nbsp;");

                }
                if (s > ts) {
                    seek.append("<a href=\"" + startno.getChangedLink(s-ts) + "\">" + getIconImage("previous16.png") + "</a>&nbsp;");
                }

                //4
                int tmps = 0;
                for (int i = 0; i < 4; i++,tmps+=ts) {
                    if (tmps < s) {
                        seek.append("<a href=\"" + startno.getChangedLink(tmps) + "\">" + (tmps+1) + "-" + (tmps+ts) + "</a>&nbsp;");
                    }
                }

                //5
                tmps = (s-ts*2);
                for (int i = 0; i < 5; i++,tmps+=ts) {
                    if ((tmps < s) && (tmps <= ts*4)) continue;
                    if ((tmps > s) && (tmps >= n-ts*4)) continue;
                    if (i == 2) {
                        seek.append("<b>" + (tmps+1) + "-" + Math.min(tmps+ts,n) + "</b>&nbsp;");
                    } else {
                        seek.append("<a href=\"" + startno.getChangedLink(tmps) + "\">" + (tmps+1) + "-" + (tmps+ts) + "</a>&nbsp;");
                    }
                }


                //4
                tmps = n-ts*4;
                for (int i = 0; i < 4; i++,tmps+=ts) {
                    if (tmps > s) {
                        seek.append("<a href=\"" + startno.getChangedLink(tmps) + "\">" + (tmps+1) + "-" + (tmps+ts) + "</a>&nbsp;");
                    }
                }

                if (s + ts < n-ts) {

                    seek.append("<a href=\"" + startno.getChangedLink(s+ts) + "\">" + getIconImage("next16.png") + "</a>&nbsp;");
                }
                if (n-ts > s) {
                    seek.append("<a href=\"" + startno.getChangedLink(n-ts) + "\">" + getIconImage("last16.png") + "</a>&nbsp;");
                }
                seek.append("</center>");

                c.p(seek.toString());

                t = c.table(HAlign.center);
                for (int y = 0; y < ro; y++) {
                    // Member p = s + y*co + x. A row is skipped once its first index reaches n,
                    // and a short final row breaks early.
                    if (y*co+s >= n) break;
                    // ids is filled again in the image loop, so the image links work even when the
                    // ID row is hidden.
                    int ids[] = new int[co];
                    double dists[] = new double[co];
                            
                    if (getSession().sclusviewShowID.getCurrentValue() != 0) {                      
                        r = t.row();
                        for (int x = 0; x < co; x++) {
                            int p = s+y*co+x;
                            if (p >= n) break;
                            ids[x] = g.get(p).getIndex();

                            r.hcell(HAlign.center, "(" + (p+1) + ") ID=" + (ids[x]));
                        }
                        r.close();
                    }
                    r = t.row();
                    for (int x = 0; x < co; x++) {
                        int p = s+y*co+x;
                        if (p >= n) break;
                        ids[x] = g.get(p).getIndex();

                        r.cell(HAlign.center,
                                "<a href=\"" + tl("/show/singlestructure?id="+ids[x]) + "\">"+
                                "<img src=\"" +
                                    tl("/get/leave/png?id=" + ids[x] + "&w=" + getSession().tableImageSize.getCurrentValue() + "&h=" + getSession().tableImageSize.getCurrentValue()) +
                                    "\" border=\"0\" />" +
                                "</a>"
                                );
                    }
                    r.close();
                    // Distances are computed once per row, and only when either display is on. The
                    // number row and the bar row then reuse the same values.
                    if (distAvailable) {
                        if ((getSession().sclusviewShowDist.getCurrentValue() != 0) || (getSession().sclusviewShowDistBar.getCurrentValue() != 0)) {
                            for (int x = 0; x < co; x++) {
                                int p = s+y*co+x;
                                if (p >= n) break;
                                // Each member's leaf descriptor is compared with the group's
                                // representant descriptor, fetched once before the tables.
                                dists[x] = desc.calcDistance(gdesc, ld.getDescriptor(g.get(p)));
                            }
                        }
                        if (getSession().sclusviewShowDist.getCurrentValue() != 0) {
                            r = t.row();
                            for (int x = 0; x < co; x++) {
                                int p = s+y*co+x;
                                if (p >= n) break;
                                r.cell(HAlign.center, TextUtils.formatNumber(dists[x],2));
                            }
                            r.close();
                        }
                        if (getSession().sclusviewShowDistBar.getCurrentValue() != 0) {
                            r = t.row();
                            for (int x = 0; x < co; x++) {
                                int p = s+y*co+x;
                                if (p >= n) break;
                                r.cell(HAlign.center,
                                        "<img src=\"" +
                                            tl("/generate/barimage?w=" + getSession().tableImageSize.getCurrentValue() + "&h=7&b1=" + dists[x])+
                                        "\" />");
                            }
                            r.close();

                        }
                    }

                }
                t.close();
            }


        }
    }
    
    /**
     * Shows a paged grid of the groups at one level, filtered and sorted by mode, with per-mode
     * download links and optional ID, size and coverage rows.
     */
    public class ShowClusterImages extends Server.Action<CSSession> {

        public ShowClusterImages() {

        }

        @Override
        public Server.Action initClone() {
            return new ShowClusterImages();
        }

        /**
         * sid is the start offset into the filtered list, mode is a GroupCache filter 0 to 6, and
         * level defaults to 1.
         */
        Server.Action.IParamDescriptor startid = addIParamDescriptor("sid",0);
        Server.Action.IParamDescriptor mode = addIParamDescriptor("mode",0);
        Server.Action.IParamDescriptor level = addIParamDescriptor("level",1);




        @Override
        public void execute(ServerConnection conn) {
            HTMLCreator c = conn.respondHTMLCreator("Clusters - level: " + level.getCurrentValue());
            appendHeader(c,this);


            StringBuffer hs = new StringBuffer("Clusters view - level:");

            // Lists levels from the highest down to 1; level 0 gets no link. The current level is
            // in italics and every other level is a link.
            for (int i = gc.getLevelCount()-1; i >= 1; i--) {
                if (i == level.getCurrentValue())
                    hs.append(" <i>" + i + "</i>");
                else
                    hs.append(" <a href=\"" + level.getChangedLink(i) + "\">" + i + "</a>");
            }

            c.h1(hs.toString());
            
            RAIterator<EntityGroup> cc = gc.getFilteredGroup(level.getCurrentValue(), mode.getCurrentValue());
            
            int ts = getSession().tableRows.getCurrentValue() * getSession().tableCols.getCurrentValue();

            // Same clamp as the member table: a page that would overrun moves back to end at the
            // last group, and is floored at 0.
            if (startid.getCurrentValue() + ts > cc.size()) startid.setCurrentValue(cc.size()-ts);
            if (startid.getCurrentValue() < 0) startid.setCurrentValue(0);
            
            HTMLCreator.TablePrinter t = c.table(HAlign.center);

            // The header cells line up with the next row: three modes, a gap, three modes, a gap,
            // one mode, two gaps, the three size controls, two gaps, and three toggles.
            HTMLCreator.TableRow r = t.row();
            r.hcell(3, 1, HAlign.center, "All clusters");
            r.ecell(1, 1, null, null);
            r.hcell(3, 1, HAlign.center, "No singletons");
            r.ecell(1, 1, null, null);
            r.hcell(1, 1, HAlign.center, "Only singletons");
            r.ecell(1, 1, null, null);
            r.ecell(1, 1, null, null);
            r.hcell(1, 1, HAlign.center, "Image size");
            r.hcell(1, 1, HAlign.center, "Columns");
            r.hcell(1, 1, HAlign.center, "Rows");
            r.ecell(1, 1, null, null);
            r.ecell(1, 1, null, null);
            r.hcell(3, 1, HAlign.center, "Show/hide");
            r.close();

            r = t.row();
            int v;
            String ms;

            v = 0;
            ms = "Natural";
            // Each mode cell shows the label in bold if it is the current mode, or as a link
            // otherwise, followed by a download of all representants for that mode at the current
            // level.
            r.cell(HAlign.center,
                    (mode.getCurrentValue() == v ? "<b>" + ms + "</b>" : "<a href=\"" + mode.getChangedLink(v) + "\">" + ms + "</a>") +
                    "&nbsp;" +
                    "<a href=\"" + tl("/get/allclusters/smiles?type=" + v + "&level=" + level.getCurrentValue()) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"
            );

            v = 1;
            ms = "Desc. size";
            r.cell(HAlign.center,
                    (mode.getCurrentValue() == v ? "<b>" + ms + "</b>" : "<a href=\"" + mode.getChangedLink(v) + "\">" + ms + "</a>") +
                    "&nbsp;" +
                    "<a href=\"" + tl("/get/allclusters/smiles?type=" + v + "&level=" + level.getCurrentValue()) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"

            );

            v = 2;
            ms = "Asc. size";
            r.cell(HAlign.center,
                    (mode.getCurrentValue() == v ? "<b>" + ms + "</b>" : "<a href=\"" + mode.getChangedLink(v) + "\">" + ms + "</a>") +
                    "&nbsp;" +
                    "<a href=\"" + tl("/get/allclusters/smiles?type=" + v + "&level=" + level.getCurrentValue()) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"
            );
            r.ecell(1, 1, null, null);

            v = 3;
            ms = "Natural";
            r.cell(HAlign.center,
                    (mode.getCurrentValue() == v ? "<b>" + ms + "</b>" : "<a href=\"" + mode.getChangedLink(v) + "\">" + ms + "</a>") +
                    "&nbsp;" +
                    "<a href=\"" + tl("/get/allclusters/smiles?type=" + v + "&level=" + level.getCurrentValue()) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"
            );

            v = 4;
            ms = "Desc. size";
            r.cell(HAlign.center,
                    (mode.getCurrentValue() == v ? "<b>" + ms + "</b>" : "<a href=\"" + mode.getChangedLink(v) + "\">" + ms + "</a>") +
                    "&nbsp;" +
                    "<a href=\"" + tl("/get/allclusters/smiles?type=" + v + "&level=" + level.getCurrentValue()) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"
            );

            v = 5;
            ms = "Asc. size";
            r.cell(HAlign.center,
                    (mode.getCurrentValue() == v ? "<b>" + ms + "</b>" : "<a href=\"" + mode.getChangedLink(v) + "\">" + ms + "</a>") +
                    "&nbsp;" +
                    "<a href=\"" + tl("/get/allclusters/smiles?type=" + v + "&level=" + level.getCurrentValue()) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"
            );
            r.ecell(1, 1, null, null);

            v = 6;
            ms = "Natural";
            r.cell(HAlign.center,
                    (mode.getCurrentValue() == v ? "<b>" + ms + "</b>" : "<a href=\"" + mode.getChangedLink(v) + "\">" + ms + "</a>") +
                    "&nbsp;" +
                    "<a href=\"" + tl("/get/allclusters/smiles?type=" + v + "&level=" + level.getCurrentValue()) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"
            );
            r.ecell(1, 1, null, null);
            r.ecell(1, 1, null, null);

            r.cell(1, 1, HAlign.center, getSession().imgResizerLinks(this));
            r.cell(1, 1, HAlign.center, getSession().tableColCtLinks(this));
            r.cell(1, 1, HAlign.center, getSession().tableRowCtLinks(this));
            r.ecell(1, 1, null, null);
            r.ecell(1, 1, null, null);

            Server.Action.IParamDescriptor ipd;
            {
                ipd = getSession().clustersShowID;
                ms = "ID";
                boolean on = ipd.getCurrentValue() != 0;
                if (on) ms = "<b>" + ms + "</b>";
                r.cell(1, 1, HAlign.center,
                        "<a href=\"" + ipd.getChangedLink(this,ipd.getCurrentValue() == 0 ? "1" : "0") + "\">" +
                                ms +
                        "</a>"
                        );

                ipd = getSession().clustersShowSize;
                ms = "Size";
                on = ipd.getCurrentValue() != 0;
                if (on) ms = "<b>" + ms + "</b>";
                r.cell(1, 1, HAlign.center,
                        "<a href=\"" + ipd.getChangedLink(this,ipd.getCurrentValue() == 0 ? "1" : "0") + "\">" +
                                ms +
                        "</a>"
                        );

                ipd = getSession().clustersShowCovBar;
                ms = "Coverage bar";
                on = ipd.getCurrentValue() != 0;
                if (on) ms = "<b>" + ms + "</b>";
                r.cell(1, 1, HAlign.center,
                        "<a href=\"" + ipd.getChangedLink(this,ipd.getCurrentValue() == 0 ? "1" : "0") + "\">" +
                                ms +
                        "</a>"
                        );
            }

            
            r.close();

            t.close();

            c.tag("center", getPageLinks(null,startid,ts,cc.size()));

            t = c.table(HAlign.center);
            // ii runs across the whole page, so row y holds groups ii to ii+cols-1 of the filtered
            // list.
            int ii = startid.getCurrentValue();
            EntityGroup gg[] = new EntityGroup[getSession().tableCols.getCurrentValue()];
            int no[] = new int[getSession().tableCols.getCurrentValue()];
            for (int y = 0; y < getSession().tableRows.getCurrentValue(); y++) {
                // Clearing gg on each row leaves trailing slots of a short final row null, so
                // later rows skip them.
                for (int i = 0; i < gg.length; i++) gg[i] =null;
                if (ii>=cc.size()) break;
                for (int x = 0; x < getSession().tableCols.getCurrentValue(); x++) {
                    if (ii < cc.size()) {
                        no[x] = ii;
                        gg[x] = cc.get(ii);
                        ii++;
                    }
                }
                if (getSession().clustersShowID.getCurrentValue() != 0) {
                    r = t.row();
                    for (int x = 0; x < getSession().tableCols.getCurrentValue(); x++) {
                        if (gg[x] != null) {
                            final int id = gg[x].properties().indexOfEntity();
                            r.hcell(HAlign.center, "(" + (no[x]+1) + ") Group ID: " + id);
                        }
                    }
                    r.close();
                }
                r = t.row();
                for (int x = 0; x < getSession().tableCols.getCurrentValue(); x++) {
                    if (gg[x] != null) {
                        final int id = gg[x].properties().indexOfEntity();

                        r.cell(HAlign.center, "<a href=\""+tpl("/show/singlecluster?id="+id)+"\">" + "<img src=\"" +
                            tl("/get/cluster/png?id=" + id + "&w=" + getSession().tableImageSize.getCurrentValue() + "&h=" + getSession().tableImageSize.getCurrentValue()) +
                            "\" alt=\"Cluster representant image\" border=\"0\"/>"+
                                     "</a>");
                    }
                }
                r.close();
                if (getSession().clustersShowSize.getCurrentValue() != 0) {
                    r = t.row();
                    for (int x = 0; x < getSession().tableCols.getCurrentValue(); x++) {
                        if (gg[x] != null) {
                            final int id = gg[x].properties().indexOfEntity();
                            String stc = "";
                            // Hierarchic groups with subtrees show the subtree count before the
                            // size, for example "3/25" for 3 subtrees and 25 members.
                            if (gg[x].isHierarchic()) {
                                if (gg[x].getHierarchic().getSubtreeCount() > 0) {
                                    stc = "<span title=\"subtree count\"><b>"+gg[x].getHierarchic().getSubtreeCount()+"</b></span>/";
                                }
                            }
                            r.cell(HAlign.center,
                                    "Size: " + stc + gg[x].size() + " (" + TextUtils.formatNumber(gg[x].size() * 100.0 / clus.getHC().getLeavesCount(),2) + " %) " +
                                    "<a href=\"" + tl("/get/cluster/leavessmiles?id="+id) + "\">" +
                                    getIconImage("save16.png", "Save members") +
                                    "</a>"
                                    );
                        }
                    }
                    r.close();
                }
                if (getSession().clustersShowCovBar.getCurrentValue() != 0) {
                    r = t.row();
                    for (int x = 0; x < getSession().tableCols.getCurrentValue(); x++) {
                        if (gg[x] != null) {
                            final int id = gg[x].properties().indexOfEntity();

                            r.cell(HAlign.center,
                                    "<img src=\"" +
                                        tl("/generate/barimage?w=" + getSession().tableImageSize.getCurrentValue() + "&h=5&b1=" + ((double)gg[x].size()/clus.getHC().getLeavesCount())) +
                                    "\" />");
                        }
                    }
                    r.close();

                }
            }
            t.close();
        }
    }



    /**
     * Renders one leaf as a PNG at the requested size. An empty SMILES string renders an empty
     * molecule.
     */
    public class GetLeaveImage extends Server.Action {

        public GetLeaveImage() {

        }

        @Override
        public Server.Action initClone() {
            return new GetLeaveImage();
        }

        Server.Action.IParamDescriptor id = addIParamDescriptor("id",0);
        Server.Action.IParamDescriptor w = addIParamDescriptor("w",300);
        Server.Action.IParamDescriptor h = addIParamDescriptor("h",300);

        @Override
        public void execute(ServerConnection conn) {
            try {

                Entity e = clus.getHC().getTree().getLeaf(id.getCurrentValue());                
                String smi = cff.getRetrieveLeaveIntermediate().getPropertyObject(e);
                Molecule m;
                if (smi.length() == 0) m = new Molecule();
                else
                    m = MolImporter.importMol(smi);
                // The format string carries height and width, for example "png:h300,w300" for the
                // defaults.
                byte[] img = m.toBinFormat("png:h" + h.getCurrentValue() + ",w" + w.getCurrentValue());
                conn.respondByteArray("image/png", img);
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error(e);
                // Any failure, such as an unknown id or an import error, is logged and answered
                // with a 404 carrying the exception message.
                conn.respondError(404, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Returns one text line: the leaf's SMILES, a tab, and "LEAFID_<id>".
     */
    public class GetLeaveSmiles extends Server.Action {

        public GetLeaveSmiles() {

        }

        @Override
        public Server.Action initClone() {
            return new GetLeaveSmiles();
        }

        Server.Action.IParamDescriptor id = addIParamDescriptor("id",0);
        
        @Override
        public void execute(ServerConnection conn) {
            try {

                Entity e = clus.getHC().getTree().getLeaf(id.getCurrentValue());
                String smi = cff.getRetrieveLeaveIntermediate().getPropertyObject(e);
                smi = smi + "\tLEAFID_" + id.getCurrentValue();
                conn.respondGeneric("text/plain", smi);

            } catch (Exception e) {
                conn.respondError(404, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the group representant's SMILES followed by a tab and "CLUSTERID_<id>"; any failure
     * becomes a 404.
     */
    public class GetClusterReprSmiles extends Server.Action {

        public GetClusterReprSmiles() {

        }

        @Override
        public Server.Action initClone() {
            return new GetClusterReprSmiles();
        }

        Server.Action.IParamDescriptor id = addIParamDescriptor("id",0);
        
        @Override
        public void execute(ServerConnection conn) {
            try {
                HC.RetrievePropertyObject<String> rs = clus.getClusterRepresentantIntermediate();
                String smi = rs.getPropertyObject(clus.getHC().getTree().getGroup(id.getCurrentValue()).properties());
                smi = smi + "\tCLUSTERID_" + id.getCurrentValue();
                conn.respondGeneric("text/plain", smi);
            } catch (Exception e) {
                conn.respondError(404, "Error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Returns one line per group in the filtered list for the given level and mode, for example
     * "<smiles>\tCLUSTERID_12_CLUSTERSIZE_7". The whole response is built in memory before
     * sending.
     */
    public class GetAllClusterRepresentants extends Server.Action {

        public GetAllClusterRepresentants() {
            
        }

        @Override
        public Server.Action initClone() {
            return new GetAllClusterRepresentants();
        }

        Server.Action.IParamDescriptor type = addIParamDescriptor("type",0);
        Server.Action.IParamDescriptor level = addIParamDescriptor("level",1);

        @Override
        public void execute(ServerConnection conn) {
            try {
                RAIterator<EntityGroup> cc = gc.getFilteredGroup(level.getCurrentValue(),type.getCurrentValue());
                HC.RetrievePropertyObject<String> rs = clus.getClusterRepresentantIntermediate();
                StringBuffer ret = new StringBuffer();
                for (int i = 0; i < cc.size(); i++) {
                    EntityGroup gi = cc.get(i);
                    EntityProperties gip = gi.properties();
                    String smi = rs.getPropertyObject(gip);
                    smi = smi + "\t" + "CLUSTERID_" + gip.indexOfEntity() + "_CLUSTERSIZE_" + gi.size();
                    ret.append(smi);
                    ret.append('\n');
                }
                conn.respondGeneric("text/plain", ret);

            } catch (Exception e) {
                conn.respondError(404, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Returns one line per member of a group, tagged "CLUSTERID_<group>_LEAFID_<leaf>", so each
     * line keeps both ids.
     */
    public class GetClusterMembersSmiles extends Server.Action {

        public GetClusterMembersSmiles() {
            
        }

        @Override
        public Server.Action initClone() {
            return new GetClusterMembersSmiles();
        }

        Server.Action.IParamDescriptor id = addIParamDescriptor("id",0);
        
        @Override
        public void execute(ServerConnection conn) {
            try {
                EntityGroup g = clus.getHC().getTree().getGroup(id.getCurrentValue());
                StringBuffer resp = new StringBuffer();
                for (int i = 0; i < g.size(); i++) {
                    Entity e = g.get(i);
                    String smi = cff.getRetrieveLeaveIntermediate().getPropertyObject(e);
                    smi = smi + "\tCLUSTERID_" + id.getCurrentValue() + "_LEAFID_" + e.getIndex();

                    resp.append(smi);
                    resp.append("\n");
                }
                conn.respondGeneric("text/plain", resp);

            } catch (Exception e) {
                conn.respondError(404, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Draws a framed horizontal bar from query values. b1 sets the blue fill fraction, and with ct
     * above 1 a second, gray bar sized by b2 fills the lower half from the right.
     */
    public class GenerateBarImage extends Server.Action {

        public GenerateBarImage() {

        }

        @Override
        public Server.Action initClone() {
            return new GenerateBarImage();
        }

        Server.Action.IParamDescriptor w = addIParamDescriptor("w",100);
        Server.Action.IParamDescriptor h = addIParamDescriptor("h",15);
        /**
         * Both fractions default to -1, which fails the range check below, so a request without b1
         * yields an empty frame.
         */
        Server.Action.DParamDescriptor b1 = addDParamDescriptor("b1",-1.0);
        Server.Action.DParamDescriptor b2 = addDParamDescriptor("b2",-1.0);
        Server.Action.IParamDescriptor ct = addIParamDescriptor("ct",1);

        /**
         * Takes inclusive corner coordinates, so the width is x2-x1+1. For example, 1..49 fills 49
         * pixels.
         */
        public void fillRect(Graphics2D g2d, int x1, int y1, int x2, int y2) {
            g2d.fillRect(x1,y1,x2-x1+1,y2-y1+1);
        }

        @Override
        public void execute(ServerConnection conn) {
            try {
                int width = w.getCurrentValue();
                int height = h.getCurrentValue();
                ByteArrayOutputStream ba = null;
                // White background with a 1-pixel black border, which leaves an interior of
                // width-2 by height-2.
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                final Graphics2D g2d = img.createGraphics();
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, width, height);

                g2d.setColor(Color.BLACK);
                g2d.drawRect(0, 0, width-1, height-1);

                // The bar is drawn only for 0 < b1 <= 1. With w=100 the interior is 98 px, and
                // b1=0.5 gives x2 = round(49) = 49, filling x 1 to 49.
                if ((b1.getCurrentValue() > 0.0) && (b1.getCurrentValue() <= 1.0)) {
                    g2d.setColor(Color.BLUE);
                    int x1 = 1;
                    int y1 = 1;
                    int x2 = (int)Math.round((width-2)*b1.getCurrentValue());
                    int y2 = height-2;
                    // With two bars, the blue one takes the top half: for h=10, y2 = (10>>1)-1 =
                    // 4, so rows 1 to 4.
                    if (ct.getCurrentValue() > 1) {
                        y2 = ((height) >> 1) - 1;
                    }
                    fillRect(g2d,x1,y1,x2,y2);

                    // The gray bar fills rows y2+1 to h-2, aligned to the right. With w=150 and
                    // b2=0.25, x1 = round(148*0.75) = 111 and x2 = 148. It sits inside the b1
                    // check, so it is drawn only when b1 passes.
                    if (ct.getCurrentValue() > 1) {
                        y1 = y2 + 1;
                        y2 = height - 2;
                        x1 = (int)Math.round((width - 2) * (1.0 - b2.getCurrentValue()));
                        x2 = width-2;
                        g2d.setColor(Color.GRAY);
                        fillRect(g2d,x1,y1,x2,y2);
                    }
                }
                // The graphics context is released before the image is encoded into the byte
                // stream.
                g2d.dispose();
                ba = new ByteArrayOutputStream();
                ImageIO.write(img, "png", ba);
                conn.respondByteArray("image/png", ba.toByteArray());

            } catch (Exception e) {
                conn.respondError(404, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Serves a group representant as a PNG. It parses id, w and h into plain int fields in
     * setParam rather than through descriptors.
     */
    public class GetClusterReprImage extends Server.Action {
        int w = 300;
        int h = 300;
        int id = 5;
        
        public GetClusterReprImage() {

        }

        @Override
        public void reset() {
            super.reset();
            w = 300; h = 300; id = 5;
        }

        @Override
        public Server.Action initClone() {
            return new GetClusterReprImage();
        }

        /**
         * Passes every parameter to the superclass first and ignores its result. It then parses
         * id, w or h and returns true. Other names return false, and so does a value that fails to
         * parse; that failure is logged and the field keeps its old value.
         */
        @Override
        public boolean setParam(String name, String value) {
            super.setParam(name, value);
            if (log.isTraceEnabled())
                log.trace("Param name: " + name + " Value: " + value);
            try {
                if (name.equals("id")) {
                    this.id = Integer.parseInt(value);
                    return true;
                } else if (name.equals("w")) {
                    this.w = Integer.parseInt(value);
                    return true;
                } else if (name.equals("h")) {
                    this.h = Integer.parseInt(value);
                    return true;
                } else
                    return false;
            } catch (Exception e) {
                CS.this.log.error("name: " + name + " value: " + value + " " + e.getMessage(),e);
            }
            return false;
        }

        @Override
        public void execute(ServerConnection conn) {
            try {
                HC.RetrievePropertyObject<String> rs = clus.getClusterRepresentantIntermediate();
                String smi = rs.getPropertyObject(clus.getHC().getTree().getGroup(id).properties());
                Molecule m;
                if (smi.length() == 0) m = new Molecule();
                else
                    m = MolImporter.importMol(smi);
                byte[] img = null;
                // A rendering failure is caught here so that it, like an empty result, leads to a
                // logged 404 with the SMILES rather than escaping.
                try {
                    img = m.toBinFormat("png:h" + h + ",w" + w);
                } catch (Exception e) {
                    if (log.isErrorEnabled())
                        log.error("Exception in " + getLink() + " smi=" + smi,e);
                }
                if ((img == null) || (img.length == 0)) {
                    if (log.isErrorEnabled())
                        log.error("Error in " + getLink() + " smi=" + smi);
                    conn.respondError(404, "Error.");
                } else {
                    conn.respondByteArray("image/png", img);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error(e);
                conn.respondError(404, "Error: " + e.getMessage());
            }
        }
    }


    
    /**
     * Shows, per cluster size from the last size entry downward and per level, the cluster
     * frequency, single and per-size coverage, and running totals with bar images.
     */
    public class ShowStatistics extends Server.Action {

        public ShowStatistics() {

        }

        @Override
        public Server.Action initClone() {
            return new ShowStatistics();
        }

        @Override
        public void execute(ServerConnection conn) {
            OAWrStat stat = getStat();

            HTMLCreator c = conn.respondHTMLCreator("Statistics");
            appendHeader(c, this);

            c.h1("Clustering size / coverage statistics");

            appendStat(c);
            HTMLCreator.TablePrinter t = c.table(HAlign.center);
            HTMLCreator.TableRow r = t.row();
            // Each level gets 6 columns: frequency (spanning two header rows), three coverage
            // columns, and two cumulative columns.
            r.hcell(1,3,HAlign.center,"Size");
            for (int i = 0; i < stat.levelCount; i++) {
                String ll = "LEVEL " + (i+1);
                if (stat.preferredLevel == (i+1)) ll = "* " + ll + " *";
                r.hcell(6,1,HAlign.center, ll);
            }
            r = t.row();
            for (int i = 0; i < stat.levelCount; i++) {
                r.hcell(1, 2, HAlign.center, "Frequency");
                r.hcell(3, 1, HAlign.center, "Coverage");
                r.hcell(2, 1, HAlign.center, "Cumulative");
            }
            r.close();
            r = t.row();
            for (int i = 0; i < stat.levelCount; i++) {
                r.hcell(1, 1, HAlign.center, "Single");
                r.hcell(1, 1, HAlign.center, "This size");
                r.hcell(1, 1, HAlign.center, "All");
                r.hcell(1, 1, HAlign.center, "Count");
                r.hcell(1, 1, HAlign.center, "Percentage");
            }
            r.close();

            // Running totals per level: prevsifi sums size times frequency, which is the leaves
            // covered by clusters seen so far, and prevfi counts those clusters.
            int[] prevsifi = new int[stat.levelCount];
            int[] prevfi = new int[stat.levelCount];

            int[] sizes = stat.getAllSizes();
            // Walks the size list from the last entry backward and stops at the first size of 1,
            // so singletons get no row.
            for (int i = sizes.length-1; i >= 0; i--) {
                int si = sizes[i];
                if (si == 1) break;
                r = t.row();

                r.hcell(1, 2, HAlign.right, si+"");
                for (int j = 0; j < stat.levelCount; j++) {
                    IntStat is = stat.stat[j];
                    final int fi = is.getFreq(sizes[i]);
                    if (fi == 0) {
                        // A level with no clusters of this size gets one empty cell spanning its 6
                        // columns and both rows.
                        r.cell(6, 2, HAlign.center, "");
                    } else {
                        prevsifi[j]+=si*fi;
                        prevfi[j]+=fi;
                        r.cell(1, 2, HAlign.right, fi + "");
                        // For example, with 1000 structures, size 50 and frequency 3, single
                        // coverage is 5 % and this-size coverage is 15 %. The cumulative count is
                        // divided by the real (non-singleton) cluster count of the level.
                        double singlecov = (double)si/stat.stct;
                        double tsizcov = (double)(si * fi)/stat.stct;
                        double cumscov = (double)prevsifi[j]/stat.stct;
                        double cumgroupct = (double)prevfi[j]/stat.rc[j];

                        r.cell(1, 1, HAlign.right, TextUtils.formatNumber(100.0*singlecov, 4) + "&nbsp;%");
                        r.cell(1, 1, HAlign.right, TextUtils.formatNumber(100.0*tsizcov, 4) + "&nbsp;%");
                        r.cell(1, 1, HAlign.right, TextUtils.formatNumber(100.0*cumscov, 4) + "&nbsp;%");
                        r.cell(1, 1, HAlign.right, prevfi[j]+"");
                        r.cell(1, 1, HAlign.right, TextUtils.formatNumber(100.0*cumgroupct, 4) + "&nbsp;%");

                    }
                }
                r.close();
                // The second row holds bars for single and this-size coverage. A combined two-bar
                // image shows cumulative coverage in blue and the cumulative cluster fraction in
                // gray; the size and frequency cells above span into this row.
                r = t.row();
                for (int j = 0; j < stat.levelCount; j++) {
                    IntStat is = stat.stat[j];
                    final int fi = is.getFreq(sizes[i]);
                    if (fi != 0) {
                        double singlecov = (double)si/stat.stct;
                        double tsizcov = (double)(si * fi)/stat.stct;
                        double cumscov = (double)prevsifi[j]/stat.stct;
                        double cumgroupct = (double)prevfi[j]/stat.rc[j];

                        r.cell(1, 1, HAlign.center,
                                "<img src=\"" +
                                    tl("/generate/barimage?w=100&h=10&b1="+singlecov) +
                                "\" />"
                                );

                        r.cell(1, 1, HAlign.center,
                                "<img src=\"" +
                                    tl("/generate/barimage?w=100&h=10&b1="+tsizcov) +
                                "\" />"
                                );
                        r.cell(3, 1, HAlign.center,
                                "<img src=\"" +
                                    tl("/generate/barimage?w=150&h=10&b1="+cumscov+"&b2="+cumgroupct+"&ct=2") +
                                "\" />"
                                );
                    }
                }
                r.close();

            }


            t.close();
            
        }
    }

    /**
     * Writes the structure count, the level count and per-level cluster counts. Each count has
     * links to view and download the groups in mode 0 (all), 6 (singletons) or 3 (non-singletons).
     */
    public void appendStat(HTMLCreator c) {
        OAWrStat stat = getStat();

        c.h2("Statistics");

        HTMLCreator.TablePrinter t = c.table();
        HTMLCreator.TableRow r = t.row();
        r.hcell(HAlign.center, "Structure count");
        r.cell(HAlign.right, stat.stct+"");

        r = t.row();
        r.hcell(HAlign.center, "Clustering level count");
        r.cell(HAlign.right, stat.levelCount+"");


        t.close();
        t = c.table();
        r = t.row();
        r.cell("");
        // Each level header spans 3 columns: value, view link and download link. The preferred
        // level is marked with stars.
        for (int i = 0; i < stat.levelCount; i++) {
            String ll = "Level " + (i+1);
            if (i+1 ==stat.preferredLevel) ll = "* " + ll + " *";
            r.hcell(3, 1, HAlign.center, ll);
        }
        r = t.row();        
        r.hcell(HAlign.center, "Total cluster count (including singletons)");
        for (int i = 0; i < stat.levelCount; i++) {
            r.cell(HAlign.right, stat.cc[i]+"");
            r.cell(HAlign.center,
                    "<a href=\"" + tpl("/show/clusters?mode=0&level=" + (i+1)) + "\">" + getIconImage("eye16.png","View clusters") + "</a>"
                    );
            r.cell(HAlign.center,
                    "<a href=\"" + tl("/get/allclusters/smiles?type=0&level=" + (i+1)) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"
                    );
        }
        r = t.row();
        r.hcell(HAlign.center, "Singleton cluster (structure) count");
        for (int i = 0; i < stat.levelCount; i++) {
            r.cell(HAlign.right, stat.sc[i]+"");
            r.cell(HAlign.center,
                    "<a href=\"" + tpl("/show/clusters?mode=6&level=" + (i+1)) + "\">" + getIconImage("eye16.png","View clusters") + "</a>"
                    );
            r.cell(HAlign.center,
                    "<a href=\"" + tl("/get/allclusters/smiles?type=6&level=" + (i+1)) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"
            );
        }
        r = t.row();
        r.hcell(HAlign.center, "Real cluster count");
        for (int i = 0; i < stat.levelCount; i++) {
            r.cell(HAlign.right, stat.rc[i]+"");
            r.cell(HAlign.center,
                    "<a href=\"" + tpl("/show/clusters?mode=3&level=" + (i+1)) + "\">" + getIconImage("eye16.png","View clusters") + "</a>"
                    );
            r.cell(HAlign.center,
                    "<a href=\"" + tl("/get/allclusters/smiles?type=3&level=" + (i+1)) + "\">" + getIconImage("save16.png","Download cluster representants") + "</a>"
            );
        }
        
        r = t.row();
        // The coverage label spans the number row and the bar row. Coverage is stored as a
        // percentage and divided by 100 for the bar fraction.
        r.hcell(1, 2, HAlign.center, "Clustering coverage");
        for (int i = 0; i < stat.levelCount; i++) {
            r.cell(2, 1, HAlign.right, TextUtils.formatNumber(stat.ccov[i],4));
            r.cell(HAlign.center, "%");
        }
        r = t.row();

        for (int i = 0; i < stat.levelCount; i++) {
            r.cell(3, 1, HAlign.center,
                    "<img src=\"" + tl("/generate/barimage?w=100&h=14&b1=" + (stat.ccov[i]/100.0)) + "\" />"
            );
        }
        r.close();

        t.close();
    }

    /**
     * Shows the clustering method's names and summary, the descriptor, imported and stored counts,
     * the group and leaf counts per level, and the shared statistics block.
     */
    public class Overview extends Server.Action {
        public Overview() {
        }

        @Override
        public Server.Action initClone() {
            return new Overview();
        }

        @Override
        public void execute(ServerConnection conn) {
            HTMLCreator c = conn.respondHTMLCreator("Overview");
            appendHeader(c, this);
            c.h1("Clustering process overview");
            c.p("This page shows a general overview of the clustering session");
            HTMLCreator.TablePrinter t = c.table();
            HTMLCreator.TableRow r;
            r = t.row();
            // The method header spans 3 rows: short name, long name and summary.
            r.hcell(1, 3, HAlign.left, "Clustering method");
            r.cell(clus.getShortName());
            r = t.row();
            r.cell(clus.getLongName());
            r = t.row();
            r.cell(clus.getClusteringSummary());
            r = t.row();
            r.hcell(HAlign.left, "Molecular descriptor used");
            ComparableDescriptor desc = clus.getDesc();
            // Shows N/A when the clustering has no descriptor.
            r.cell(desc == null ? "N/A" : desc.getFactory().getSummaryString());
            r = t.row();
            r.hcell(HAlign.left, "Total imported count");
            r.cell(clus.getHC().getImportedCount()+"");
            r = t.row();
            r.hcell(HAlign.left, "Stored leaves");
            r.cell(clus.getHC().getLeavesCount()+"");
            t.close();

            c.h2("Tree size");
            t = c.table();
            r = t.row();
            r.hcell(HAlign.center, "Level");
            r.hcell(HAlign.center, "Group count");
            r.hcell(HAlign.center, "Referenced leaves");
            // Levels start at 1, so level 0 is not listed, matching the level links on the cluster
            // page.
            for (int i = 1; i < clus.getHC().getLevelCount(); i++) {
                TreeNodeEntityGroup g = clus.getHC().getLevelGroup(i);
                r = t.row();
                String ll = "" + i;
                r.hcell(HAlign.center, ll);
                r.cell(HAlign.center, "" + g.getSubtreeCount());
                r.cell(HAlign.center, "" + g.size());

            }
            
            t.close();

            appendStat(c);
        }
    }

}
