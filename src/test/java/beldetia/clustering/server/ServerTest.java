package beldetia.clustering.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.clustering.backend.JK;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The result server (-s): every page and image against a real clustering.
 */
public class ServerTest {

    static final String[] DOZEN = {"c1ccccc1CCN", "c1ccccc1CCO", "c1ccccc1CCC", "C1CCNCC1C", "C1CCNCC1CC", "C1CCCCC1O",
        "c1ccncc1C", "CCCC", "CCCCC", "c1ccc2ccccc2c1", "OC(=O)c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O"};

    int port;
    String type;

    byte[] get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(path, 200, c.getResponseCode());
        type = c.getContentType();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(b);
        }
        return b.toByteArray();
    }

    String page(String path) throws Exception {
        String s = new String(get(path), "UTF-8");
        assertTrue(path + " " + type, type.startsWith("text/"));
        return s;
    }

    BufferedImage image(String path, String mime) throws Exception {
        byte[] b = get(path);
        assertEquals(path, mime, type);
        return ImageIO.read(new ByteArrayInputStream(b));
    }

    Thread start(final String... opts) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final String[] args = new String[opts.length + 3 + DOZEN.length];
        System.arraycopy(opts, 0, args, 0, opts.length);
        args[opts.length] = "-l";
        args[opts.length + 1] = "-s";
        args[opts.length + 2] = "" + port;
        System.arraycopy(DOZEN, 0, args, opts.length + 3, DOZEN.length);
        Thread t = new Thread() {
            public void run() {
                try {
                    JK.run(args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        t.start();
        for (int i = 0; i < 200; i++) {
            try {
                get("/favicon.ico");
                return t;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start");
    }

    void stop(Thread t) throws Exception {
        assertTrue(page("/exit").contains("Stop server?"));
        assertTrue(t.isAlive());
        assertTrue(page("/exit?confirm=true").contains("Server stop requested"));
        t.join(10000);
        assertFalse(t.isAlive());
    }

    void pages(int cluster) throws Exception {
        String overview = page("/show/overview");
        assertTrue(overview.contains("/show/stat") && overview.contains("/show/clusters") && overview.contains("/show/matrix"));
        String stat = page("/show/stat");
        assertTrue(stat.contains("Structure count"));
        assertTrue(stat.replaceAll("<[^>]*>", "").contains("12"));
        assertTrue(page("/show/clusters").contains("/show/singlecluster?id="));
        assertTrue(page("/show/matrix").contains("/get/cluster/png?id="));
        String sc = page("/show/singlecluster?id=" + cluster);
        assertTrue(sc.contains("/get/leave/png?id="));
        String ss = page("/show/singlestructure?id=0");
        assertTrue(ss.contains(DOZEN[0]));
        BufferedImage img = image("/get/cluster/png?id=" + cluster + "&w=120&h=90", "image/png");
        assertEquals(120, img.getWidth());
        assertEquals(90, img.getHeight());
        BufferedImage leaf = image("/get/leave/png?id=0&w=300&h=200", "image/png");
        assertEquals(300, leaf.getWidth());
        boolean drawn = false;
        for (int x = 0; x < 300 && !drawn; x++) {
            for (int y = 0; y < 200 && !drawn; y++) {
                drawn = (leaf.getRGB(x, y) & 0xffffff) != (leaf.getRGB(0, 0) & 0xffffff);
            }
        }
        assertTrue("structure drawn", drawn);
        assertEquals(DOZEN[0] + "\tLEAFID_0", page("/get/leave/smiles?id=0").trim());
        assertTrue(page("/get/cluster/smiles?id=" + cluster).contains("CLUSTERID_" + cluster));
        assertTrue(page("/get/cluster/leavessmiles?id=" + cluster).contains("CLUSTERID_" + cluster + "_LEAFID_"));
        assertTrue(page("/get/allclusters/smiles?type=0&level=1").contains("CLUSTERID_" + cluster + "_CLUSTERSIZE_"));
        assertEquals(100, image("/generate/barimage?w=100&h=10&b1=0.3", "image/png").getWidth());
        String css = page("/static/style.css");
        assertEquals("text/css", type);
        assertTrue(css.contains("font-size: 10px; /* replaced font size */"));
        assertFalse(css.contains("THIS_LINE_CONTAINS_BODY_FONTSIZE"));
        for (String icon : new String[]{"minus16", "plus16", "zoom-in16", "zoom-out16", "first16", "previous16", "next16",
            "last16", "eye16", "save16", "decfs16", "incfs16"}) {
            image("/static/icons/" + icon + ".png", "image/png");
        }
        image("/static/1-powered_100px.gif", "image/gif");
        get("/favicon.ico");
        assertEquals("image/x-icon", type);
    }

    @Test
    public void bemisMurckoResult() throws Exception {
        Thread t = start("-c", "bm");
        pages(5);
        String cl = page("/get/cluster/smiles?id=5");
        assertEquals("c1ccccc1\tCLUSTERID_5", cl.trim());
        String level2 = page("/show/clusters?level=2");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"(/get/allclusters/smiles[^\"]*)\"").matcher(level2);
        assertTrue(m.find());
        assertEquals(page("/get/allclusters/smiles?type=0&level=2"), page(m.group(1).replace("&amp;", "&")));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/get/cluster/smiles?id=999").openConnection();
        assertEquals(404, c.getResponseCode());
        stop(t);
    }

    @Test
    public void sphereExclusionResult() throws Exception {
        Thread t = start("-c", "sphex:0.6");
        pages(1);
        stop(t);
    }
}
