/*
 * Collects verbose messages in memory according to a numeric verbosity level, up to a fixed
 * message count. Each accepted message is stored as three consecutive Vector slots: level,
 * message, and throwable or null. printAll() later replays the stored messages in order to a
 * LogMessage callback. The inherited Log methods discard their input and report every level as
 * disabled.
 */
package beldetia.clustering.scaffolding.logging;

import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * The ServerVlog can store the verbose messages upto the maximum buffer size.
 *
 */
public class ServerVlog implements VLog {

	/**
	 * Receives the stored messages in printAll().
	 *
	 */
	public static interface LogMessage {

		void log(levels l, Object m, Throwable t);

	}

	/**
	 * Level 0 or less enables nothing, 1 enables only v, 2 enables v and vv, and 3 or more enables
	 * all three.
	 */
	private final boolean v;
	private final boolean vv;
	private final boolean vvv;
	/**
	 * Counts Vector slots rather than messages; with maxmsg 100, max is 300, so exactly 100
	 * messages fit. Later messages are silently dropped, and a maxmsg of zero or less stores
	 * nothing.
	 */
	private final int max;
	private final Vector msg;

	/**
	 * levels enum
	 *
	 */
	public static enum levels {
		v,
		vv,
		vvv
	}

	public ServerVlog(int level, int maxmsg) {
		v = level > 0;
		vv = level > 1;
		vvv = level > 2;
		max = maxmsg * 3;
		msg = new Vector();
	}

	public boolean isVerboseEnabled() {
		return v;
	}

	public void verbose(Object o) {
		if ((v) && (msg.size() < max)) {
			msg.add(levels.v);
			msg.add(o);
			msg.add(null);
		}
	}

	public void verbose(Object o, Throwable t) {
		if ((v) && (msg.size() < max)) {
			msg.add(levels.v);
			msg.add(o);
			msg.add(t);
		}
	}

	public boolean isVVerboseEnabled() {
		return vv;
	}

	public void vverbose(Object o) {
		if ((vv) && (msg.size() < max)) {
			msg.add(levels.vv);
			msg.add(o);
			msg.add(null);
		}
	}

	public void vverbose(Object o, Throwable t) {
		if ((vv) && (msg.size() < max)) {
			msg.add(levels.vv);
			msg.add(o);
			msg.add(t);
		}
	}

	public boolean isVVVerboseEnabled() {
		return vvv;
	}

	public void vvverbose(Object o) {
		if ((vvv) && (msg.size() < max)) {
			msg.add(levels.vvv);
			msg.add(o);
			msg.add(null);
		}
	}

	public void vvverbose(Object o, Throwable t) {
		if ((vvv) && (msg.size() < max)) {
			msg.add(levels.vvv);
			msg.add(o);
			msg.add(t);
		}
	}

	/**
	 * Returns this object, so Log calls made on the result are discarded.
	 */
	public Log getUnderlyingLog() {
		return this;
	}

	/**
	 * Passes every stored level, message and throwable triple to the given LogMessage.
	 *
	 * @param lm receiver of the messages
	 */
	public void printAll(LogMessage lm) {
		levels l = levels.v;
		Object m = null;
		Throwable t = null;
		// Together with the two i++ in the body, the loop header's increment moves i by three per
		// pass, so each pass reads one level, message and throwable triple.
		for (int i = 0; i < msg.size(); i++) {
			l = (levels) msg.get(i++);
			m = msg.get(i++);
			t = (Throwable) msg.get(i);
			lm.log(l, m, t);
		}
	}

	/**
	 * each base method does nothing
	 */
	public void debug(Object message) {
	}

	public void debug(Object message, Throwable t) {
	}

	public void error(Object message) {
	}

	public void error(Object message, Throwable t) {
	}

	public void fatal(Object message) {
	}

	public void fatal(Object message, Throwable t) {
	}

	public void info(Object message) {
	}

	public void info(Object message, Throwable t) {
	}

	public void trace(Object message) {
	}

	public void trace(Object message, Throwable t) {
	}

	public void warn(Object message) {
	}

	public void warn(Object message, Throwable t) {
	}

	public boolean isDebugEnabled() {
		return false;
	}

	public boolean isErrorEnabled() {
		return false;
	}

	public boolean isFatalEnabled() {
		return false;
	}

	public boolean isInfoEnabled() {
		return false;
	}

	public boolean isTraceEnabled() {
		return false;
	}

	public boolean isWarnEnabled() {
		return false;
	}

}
