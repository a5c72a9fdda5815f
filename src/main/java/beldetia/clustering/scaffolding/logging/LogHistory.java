/*
 * Keeps an in-memory history of every message logged through it, while still passing each call on
 * to a base commons-logging Log. Each debug, info, warn, error, fatal and trace call first
 * forwards to the base Log and then appends one entry of three consecutive Vector slots: a
 * timestamp, the message, and the Throwable or null. The constructor writes the first entry, which
 * holds the given name and optionally the creating stack trace. toString() walks the Vector three
 * slots at a time and prints each entry's time relative to that first entry.
 */
package beldetia.clustering.scaffolding.logging;

import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * This class implements the org.apache.commons.logging.Log interface and stores all logging information in a vector in the following order: TimeInMillis Object-response Throwable-response-OR-null
 *
 */
public class LogHistory implements Log {

	private Log base = null;

	/**
	 * Invariant relied on by toString(): the size is a multiple of three, and slot i%3==0 is a
	 * Long, slot 1 is the message and slot 2 is a Throwable or null.
	 */
	private Vector store;

	/**
	 * Synchronized so that the three adds of one entry cannot interleave with another thread's
	 * entry, which would break the triple layout.
	 */
	private synchronized void addToStore(Object message, Throwable t) {
		store.add(new Long(System.currentTimeMillis()));
		store.add(message);
		store.add(t);
	}


	private void addToStore(Object message) {
		addToStore(message, null);
	}

	/**
	 * Creates a complete log information as string.
	 *
	 * @return the stored entries with times relative to the first entry
	 */
	public synchronized String toString() {
		try {
			// Zero means no offset has been taken yet, so the first entry's timestamp becomes the
			// zero point.
			long ct = 0;
			int i = 0;

			StringBuffer ret = new StringBuffer();
			ret.append("LogHistory:\n");

			while (i < store.size()) {
				long time = ((Long) store.get(i++)).longValue();
				if (ct == 0) {
					ct = time; // remember offset and print relative time
				}
				time -= ct;
				// Example: 125430 ms after the first entry gives min 2, sec 5, ms 430, which is
				// printed as "    2:05.430 ".
				long ms = (time % 1000);
				long sec = (time / 1000) % 60;
				long min = (time / 60000);
				ret.append(String.format("%5d:%02d.%03d ", new Long(min), new Long(sec), new Long(ms)));
				Object o = store.get(i++);
				if (o == null) ret.append("null");
				else {
					String s = o.toString();
					ret.append(s);
				}
				// i is 2 only right after the first entry's timestamp and message have been read,
				// so the absolute start time appears once, on the constructor's line.
				if (i == 2) {
					ret.append(" (");
					ret.append(ct);
					ret.append(")");
				}
				ret.append("\n");
				Throwable tt = (Throwable) store.get(i++);
				if (tt != null) {
					StackTraceElement[] str = tt.getStackTrace();
					for (int j = 0; j < str.length; j++) {
						ret.append("          ");
						ret.append(str[j].getClassName());
						ret.append(".");
						ret.append(str[j].getMethodName());
						ret.append("(");
						ret.append(str[j].getFileName());
						ret.append(":");
						ret.append(str[j].getLineNumber());
						ret.append(")\n");
						// Stops after the first frame from a java. or javax. class and reports how
						// many frames remain; with 12 frames and a stop at j=4 this prints "... 7
						// more".
						if (str[j].getClassName().startsWith("java.") || str[j].getClassName().startsWith("javax.")) {
							ret.append("          ... " + (str.length - j - 1) + " more\n");
							break;
						}
					}
				}
			}
			return ret.toString();
		} catch (Exception e) { // there were errors in the toString(), dump the raw store to the base log
			if (base.isErrorEnabled()) {
				base.error("Exception in LogHistory", e);
				if (store != null) {
					for (int i = 0; i < store.size(); i++) {
						Object o = store.get(i);
						if (o == null) {
							base.error("Store(" + i + ") is null");
						} else {
							base.error("Store(" + i + ") is " + o + " (" + o.getClass().toString() + ")");
						}
					}
				}
			}
		}
		return "Error.";
	}

	public LogHistory(Log base, String name, boolean storeCreationStacktrace) {
		this.base = base;
		store = new Vector();

		// Captures the stack of the constructor call, so toString() shows where this history was
		// created.
		addToStore(name, storeCreationStacktrace ? new Throwable().fillInStackTrace() : null);
	}

	//===================================================================
	// REDEFINITION OF LOG METHODS
	// each method stores information and passes it to the base Log
	//===================================================================

	public void debug(Object message) {
		// Storing happens whatever the base level settings are, so disabled levels still appear in
		// the history.
		base.debug(message);
		addToStore(message);
	}

	public void debug(Object message, Throwable t) {
		base.debug(message, t);
		addToStore(message, t);
	}

	public void error(Object message) {
		base.error(message);
		addToStore(message);
	}

	public void error(Object message, Throwable t) {
		base.error(message, t);
		addToStore(message, t);
	}

	public void fatal(Object message) {
		base.fatal(message);
		addToStore(message);
	}

	public void fatal(Object message, Throwable t) {
		base.fatal(message, t);
		addToStore(message, t);
	}

	public void info(Object message) {
		base.info(message);
		addToStore(message);
	}

	public void info(Object message, Throwable t) {
		base.info(message, t);
		addToStore(message, t);
	}

	public boolean isDebugEnabled() {
		return base.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return base.isErrorEnabled();
	}

	public boolean isFatalEnabled() {
		return base.isFatalEnabled();
	}

	public boolean isInfoEnabled() {
		return base.isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		return base.isTraceEnabled();
	}

	public boolean isWarnEnabled() {
		return base.isWarnEnabled();
	}

	public void trace(Object message) {
		base.trace(message);
		addToStore(message);
	}

	public void trace(Object message, Throwable t) {
		base.trace(message, t);
		addToStore(message, t);
	}

	public void warn(Object message) {
		base.warn(message);
		addToStore(message);
	}

	public void warn(Object message, Throwable t) {
		base.warn(message, t);
		addToStore(message, t);
	}

}
