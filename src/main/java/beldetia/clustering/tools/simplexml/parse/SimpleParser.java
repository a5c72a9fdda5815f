/*
 * A push-driven, character-by-character state machine turns lines of XML-like text into open and
 * close events on a Callback. Callers feed input through lineRead, which passes each character to
 * charRead and then one space for the line break. The path stack holds the currently open nodes:
 * its last element collects text and is the parent of new nodes. Comments are skipped by a run of
 * comment states, and text after a tag name is only scanned for a trailing slash. Once an error is
 * reported, the state stays error and every later call ignores its input.
 */
package beldetia.clustering.tools.simplexml.parse;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple parser sending events via the Callback interface.
 * 
 * @see Callback
 */
public class SimpleParser {
	Log log = LogFactory.getLog(SimpleParser.class);
	/**
	 * Stack of open nodes with the outermost at index 0; a node is pushed when its tag opens and
	 * popped when it closes.
	 */
	Vector<SimpleNodeImpl> path = new Vector<SimpleNodeImpl>();
	Callback callback;

	enum readstate {
		error, start, commentparsing0, commentparsing1, commentparsing2, tagnameparsing, tagparsing, shortcloseparsing, closetagnameparsing, attrnameparsing, attrvalueparsing
	}
	readstate state = readstate.start;
	/**
	 * Holds the tag text read since the last '<' and is replaced at each new '<'; after a space it
	 * keeps collecting the rest of the tag.
	 */
	StringBuffer buf = new StringBuffer();
	String attrname;
	String errmsg;

	/**
	 * The error state is checked first by charRead, nlRead, eof and lineRead, so one error stops
	 * all further events.
	 */
	private void error(String msg) {
		errmsg = msg;
		state = readstate.error;
		callback.error(msg);
	}

	/**
	 * Constructs a new SimpleParser.
	 * 
	 * @param callback
	 *            Callback to send parsing events to.
	 */
	public SimpleParser(Callback callback) {
		if (log.isTraceEnabled()) {
			log.trace("Constructed");
		}
		this.callback = callback;
	}

	private void charRead(char c) {
		if (state == readstate.error) {
			return;
		}
		switch (state) {
		case start:
			// Outside a tag, text goes to the innermost open node; at top level only whitespace is
			// allowed, so "x<a>" reports an error at 'x'.
			if (c == '<') {
				state = readstate.tagnameparsing;
				buf = new StringBuffer();
			} else {
				if (path.isEmpty()) {
					if (!Character.isWhitespace(c)) {
						error("Invalid character " + c);
					}
				} else {
					path.lastElement().appendDataChar(c);
				}
			}
			break;
		case tagnameparsing:
			// The node is pushed here, but nodeOpened waits until tagparsing reaches '>'.
			if (Character.isWhitespace(c)) {
				SimpleNodeImpl sn = new SimpleNodeImpl(buf.toString());
				path.add(sn);
				state = readstate.tagparsing;
				break;
			}
			if (c == '>') {
				String s = buf.toString();
				if (s.length() == 0) {
					error("Empty tag");
					break;
				}
				if (s.charAt(0) == '/') {
					if (path.size() == 0) {
						error("Unexpected closing tag: " + s);
						break;
					}
					// For example, "</b>" while "a" is innermost reports a mismatch; "</a>" calls
					// nodeClosed with the node below it as parent and then pops.
					if (!s.equals('/' + path.lastElement().getName())) {
						error("Closing tag name mismatch: " + s
								+ " expecting " + path.lastElement().getName());
						break;
					}
					callback.nodeClosed(path.lastElement(), path.size() > 1 ? path
							.get(path.size() - 2)
							: null);
					path.remove(path.size() - 1);
					state = readstate.start;
					break;
				}
				// "<br/>" gives the name "br": it is opened and closed at once under the innermost
				// node and is never pushed.
				if (s.endsWith("/")) {
					SimpleNodeImpl sn = new SimpleNodeImpl(s.substring(0, s
							.length() - 1));
					callback.nodeOpened(sn,
							path.isEmpty() ? null : path.lastElement());
					callback.nodeClosed(sn,
							path.isEmpty() ? null : path.lastElement());
					state = readstate.start;
					break;
				}
				SimpleNodeImpl sn = new SimpleNodeImpl(s);
				path.add(sn);
				callback.nodeOpened(sn,
						path.size() == 1 ? null : path.get(path.size() - 2));
				state = readstate.start;
				break;
			}
			buf.append(c);
			// Only an exact "!--" prefix starts a comment, so "<!-- x -->" produces no event.
			if (buf.length() == 3 && buf.toString().equals("!--")) {
				state = readstate.commentparsing0;
			}
			break;
		case tagparsing:
			if (c == '>') {
				SimpleNodeImpl tn = path.lastElement();
				SimpleNodeImpl parent = path.size() == 1 ? null : path.get(path.size() - 2);
				callback.nodeOpened(tn, parent);
				// For example, "<a x='1'/>" leaves "x='1'/" in buf, so the node is closed and
				// popped right after it opens.
				if (buf.toString().endsWith("/")) {
					callback.nodeClosed(tn, parent);
					path.remove(path.size() - 1);
				}
				state = readstate.start;
				break;
			}
			buf.append(c);
			break;
		// The three comment states count dashes: 0 means none seen, 1 means one, 2 means two or
		// more. So "--->" still ends the comment, because extra dashes keep state 2.
		case commentparsing0:
			if (c == '-') {
				state = readstate.commentparsing1;
			}
			break;
		case commentparsing1:
			if (c == '-') {
				state = readstate.commentparsing2;
			} else {
				state = readstate.commentparsing0;
			}
			break;
		case commentparsing2:
			if (c == '>') {
				state = readstate.start;
			} else if (c != '-') {
				state = readstate.commentparsing0;
			}
			break;
		// Reached only for a state that has no case above.
		default:
			throw new UnsupportedOperationException("State: " + state.toString());
		}
	}

	/**
	 * Tells the parser that a newline has been reached.
	 */
	public void nlRead() {
		if (state == readstate.error) {
			return;
		}
		// A line break counts as one whitespace character, so words on separate lines are still
		// kept apart in node data.
		charRead(' ');
	}

	/**
	 * Tells the parser that a reading was finished. Considers end of input.
	 */
	public void eof() {
		if (state == readstate.error) {
			return;
		}
	}
	/**
	 * Tells the parser that a line was read.
	 * @param line Data read.
	 */
	public void lineRead(String line) {
		if (log.isTraceEnabled()) {
			log.trace("Line read: " + line);
		}
		if (state == readstate.error) {
			return;
		}
		for (int i = 0; i < line.length(); i++) {
			charRead(line.charAt(i));
		}
		nlRead();
	}


}
