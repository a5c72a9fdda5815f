/*
 * Prints verbose messages to a stream when their level (1 to 3) is at or below the configured
 * level. Each printed message is also sent to the log at debug, together with any throwable, whose
 * stack trace goes to the same stream. The plain Log methods pass straight through to the wrapped
 * log.
 */
package beldetia.clustering.scaffolding.logging;

import java.io.PrintStream;

import org.apache.commons.logging.Log;

/**
 * A VLog printing verbose messages up to the given level (1: -v, 2: -vv, 3: -vvv)
 * to a stream and forwarding them to the given log at DEBUG level.
 * The Log methods delegate to the given log.
 */
public class SimpleVLog implements VLog {

	private final Log log;
	private final PrintStream out;
	/**
	 * Level 0 disables all verbose output; level 2 prints verbose and vverbose but drops
	 * vvverbose.
	 */
	private final int level;

	public SimpleVLog(Log log, PrintStream out, int level) {
		this.log = log;
		this.out = out;
		this.level = level;
	}

	private void print(int l, Object o, Throwable t) {
		// A filtered-out message is also not forwarded to the debug log.
		if (level < l) {
			return;
		}
		out.println(o);
		if (t != null) {
			t.printStackTrace(out);
		}
		if (log.isDebugEnabled()) {
			log.debug(o, t);
		}
	}

	public boolean isVerboseEnabled() {
		// Matches the threshold in print: verbose messages print exactly when level is above 0.
		return level > 0;
	}

	public void verbose(Object o) {
		print(1, o, null);
	}

	public void verbose(Object o, Throwable t) {
		print(1, o, t);
	}

	public boolean isVVerboseEnabled() {
		return level > 1;
	}

	public void vverbose(Object o) {
		print(2, o, null);
	}

	public void vverbose(Object o, Throwable t) {
		print(2, o, t);
	}

	public boolean isVVVerboseEnabled() {
		return level > 2;
	}

	public void vvverbose(Object o) {
		print(3, o, null);
	}

	public void vvverbose(Object o, Throwable t) {
		print(3, o, t);
	}

	public Log getUnderlyingLog() {
		return log;
	}

	public void debug(Object message) {
		log.debug(message);
	}

	public void debug(Object message, Throwable t) {
		log.debug(message, t);
	}

	public void error(Object message) {
		log.error(message);
	}

	public void error(Object message, Throwable t) {
		log.error(message, t);
	}

	public void fatal(Object message) {
		log.fatal(message);
	}

	public void fatal(Object message, Throwable t) {
		log.fatal(message, t);
	}

	public void info(Object message) {
		log.info(message);
	}

	public void info(Object message, Throwable t) {
		log.info(message, t);
	}

	public void trace(Object message) {
		log.trace(message);
	}

	public void trace(Object message, Throwable t) {
		log.trace(message, t);
	}

	public void warn(Object message) {
		log.warn(message);
	}

	public void warn(Object message, Throwable t) {
		log.warn(message, t);
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return log.isErrorEnabled();
	}

	public boolean isFatalEnabled() {
		return log.isFatalEnabled();
	}

	public boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}

	public boolean isWarnEnabled() {
		return log.isWarnEnabled();
	}
}
