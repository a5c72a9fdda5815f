package beldetia.clustering.server;

import beldetia.clustering.tools.simplexml.create.HTMLCreator;
import beldetia.clustering.tools.simplexml.create.Printer;
import beldetia.clustering.tools.simplexml.create.PrinterPrintWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ServerConnection is responsible for answering requests. The process() method performs responding.
 *
 */
public class ServerConnection extends Thread {
	/**
	 * logger can be subclassed to add more specific information to log
	 */
	Log log = LogFactory.getLog(ServerConnection.class);

	Server srv; // the one who contains the variable data

	Socket sock = null;

	Server.Request request = null;
	Server.Response response = null;

	public ServerConnection(Server srv, Socket sock) {
		if (log.isDebugEnabled()) {
			log.debug("ServerConnection constructed.");
		}
		// Connection threads run just below normal priority.
		setPriority(Thread.NORM_PRIORITY - 1);
		this.srv = srv;
		this.sock = sock;
	}

	/**
	 * Builds a connection without a socket. run() then only logs an error, so process() has to be
	 * called directly.
	 */
	public ServerConnection(Server srv) {
		this.srv = srv;
	}

	/**
	 * @return template link, read from the server
	 */
	public Server.LinkTransformer getTLink() {
		return srv.getTLink();
	}

	/**
	 * @return page template link, read from the server
	 */
	public Server.LinkTransformer getTPLink() {
		return srv.getTPageLink();
	}


	// thread execution; implements Runnable
	public void run() {
		if (sock == null) {
			if (log.isErrorEnabled()) {
				log.error("No socket given.");
			}
			return;
		}
		Server.Response resp = null;
		try {
			Server.Request requ = new Server.RequestFromSocket(sock);
			resp = new Server.ResponseFromSocket(sock);
			process(requ, resp);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in run(): " + e.getMessage(), e);
			}
		}
		finally {
			if (resp != null) {
				resp.close();
			}
		}
	}


	/**
	 * The process method handles the request. The whole method is executed in one thread.
	 */
	public void process(Server.Request request, Server.Response response) {
		// Kept in fields so the helpers without request and response arguments
		// (respondHTMLFull(String), respondGeneric, respondError and others) answer this request.
		this.request = request;
		this.response = response;
		try {
			if (request.isGet() || request.isHead()) {

				// Only an empty URI is redirected, and only when the server has emptyRedirect set.
				if (request.getRequestURI().equals("") && srv.emptyRedirect != null) {
					response.sendRedirect(srv.getTPageLink().encode(srv.emptyRedirect));
					return;
				}

				Server.StaticMap.MapResult mf = srv.getStaticMapping(request.getRequestURI());
				if (mf != null) {
					if (log.isTraceEnabled()) {
						log.trace("Requested " + mf.mapped);
					}
					// Static files are read from the classpath through this class. A mapped name
					// without a leading slash resolves relative to this class's package.
					InputStream is = this.getClass().getResourceAsStream(mf.mapped);
					if (is == null) {
						response.sendError(404, "File not found: " + mf.mapped);
						return;
					}
					String contentType = null;
					//? non HTML pages are text/plain
					if ((request.getRequestURI().endsWith(".htm")) || (request.getRequestURI().endsWith(".html"))) {
						contentType = "text/html";
					} else if ((contentType = URLConnection.guessContentTypeFromName(request.getRequestURI())) == null) {
						contentType = request.getRequestURI().endsWith(".ico") ? "image/x-icon" : "text/plain";
					}

					try {
						// respondStream closes the response but leaves the stream open on its raw
						// copy path, so the stream is closed here.
						respondStream(contentType, is, mf.processor, mf.session, request, response);
					} finally {
						is.close();
					}

					return;
				} else {
					// not a static file
					Server.Action a = srv.getStaticAction(request.getRequestURI());
					if (a != null) {
						if (log.isTraceEnabled()) {
							log.trace("Action found: " + a.toString());
						}
						// Any further answer is the action's job. The response is closed
						// afterwards whether or not the action already closed it.
						a.execute(this);
						response.close();
						if (log.isTraceEnabled()) {
							log.trace("Action returned but not closed");
						}
						return;
					}
				}
			}

			// Reached for every method other than GET or HEAD and for unmapped URIs, so a POST,
			// for example, always gets 404.
			response.sendError(404, "404 Not Found request: " + request.getRequestURI());
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in run(): " + e.getMessage(), e);
			}
		}
	}


	/**
	 * Utility method to respond messages.
	 *
	 * @param content the HTML content
	 */
	public void respondHTMLFull(String content) {
		respondHTMLFull(content, request, response);
	}

	/**
	 * returns null if respond is head
	 *
	 * @param title page title
	 * @return the HTML creator or null
	 */
	public HTMLCreator respondHTMLCreator(String title) {
		return respondHTML(title, request, response);
	}

	/**
	 * Utility method to respond messages.
	 *
	 * @param content the HTML content
	 */
	public void respondHTMLFull(Object content, Server.Request rq, Server.Response rs) {

		if (log.isTraceEnabled()) {
			log.trace("Respond HTML content. headOnly: " + rq.isHead());
		}

		rs.setContentType("text/html");

		if (!rq.isHead()) {
			rs.getWriter().print(content.toString());
		}
		rs.close();
	}

	/**
	 * Utility method to respond messages.
	 *
	 * @param contentType content type of the response
	 * @param content     the content
	 */
	public void respondGeneric(String contentType, Object content) {
		respond(contentType, content, this.request, this.response);
	}

	/**
	 * Utility method to respond messages.
	 *
	 * @param contentType content type of the response
	 * @param content     the content
	 * @param rq          the request
	 * @param rs          the response
	 */
	public void respond(String contentType, Object content, Server.Request rq, Server.Response rs) {

		if (log.isTraceEnabled()) {
			log.trace("Respond " + contentType + " headOnly: " + rq.isHead());
		}

		rs.setContentType(contentType);
		if (!rq.isHead()) {
			rs.getWriter().print(content.toString());
		}

		rs.close();
	}


	/**
	 * Responds with an error, where the message is the main reason.
	 *
	 * @param code status code
	 * @param msg  error message
	 */
	public void respondError(int code, String msg) {
		response.sendError(code, msg);
	}

	public void respondByteArray(String contentType, byte[] data) throws IOException {
		respondByteArray(contentType, data, request, response);
	}

	public void respondByteArray(String contentType, byte[] data, Server.Request req, Server.Response resp) throws IOException {

		if (log.isTraceEnabled()) {
			log.trace("Respond contentType: " + contentType + " headOnly: " + req.isHead());
		}

		resp.setContentType(contentType);

		if (!req.isHead()) {
			resp.getOutputStream().write(data);
		}

		resp.close();
	}

	void respondStream(String contentType, InputStream is, Server.TextProcessor proc, Server.Session s, Server.Request req, Server.Response resp) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("Respond contentType: " + contentType + " headOnly: " + req.isHead());
		}

		resp.setContentType(contentType);

		// For HEAD only the content type is set and the response closed. No body is written.
		if (!req.isHead()) {
			if (proc == null) {
				OutputStream os = resp.getOutputStream();
				// Raw copy in 10000-byte chunks until read() returns -1. The byte count is only
				// used for the trace message.
				byte[] buff = new byte[10000];
				int n = 0;
				while (true) {
					int rc = is.read(buff);
					if (rc < 0) {
						break;
					}
					os.write(buff, 0, rc);
					n += rc;
				}
				if (log.isTraceEnabled()) {
					log.trace("EOF; read and sent " + n + " bytes");
				}
				resp.close();
				return;
			} else {
				// With no charset given, the reader decodes with the platform default charset
				// before the processor sees the text.
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				Printer p = new PrinterPrintWriter(resp.getWriter());
				proc.process(r, p, s);
				r.close();
			}
		}
		resp.close();
	}

	/**
	 * returns htmlcreator or null if request.head is true
	 *
	 * @param title page title
	 * @param req   the request
	 * @param resp  the response, closed when the creator is closed
	 * @return the HTML creator or null
	 */
	public HTMLCreator respondHTML(String title, Server.Request req, Server.Response resp) {

		if (log.isTraceEnabled()) {
			log.trace("Respond HTML content. headOnly: " + req.isHead());
		}

		resp.setContentType("text/html");

		// For HEAD the response is already closed here and callers get null, so they must check
		// before writing.
		if (req.isHead()) {
			resp.close();
			return null;
		}

		// The response stays open until the returned creator is closed, and closed() then closes
		// it.
		HTMLCreator htmlco = new HTMLCreator(title, srv.getTLink().encode("/static/style.css"), new PrinterPrintWriter(resp.getWriter())) {
			public void closed() {
				super.closed();
				if (ServerConnection.this.log.isTraceEnabled()) {
					ServerConnection.this.log.trace("closed() called in HTMLCreator");
				}
				resp.close();
			}
		};

		return htmlco;
	}
}
