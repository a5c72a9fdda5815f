package beldetia.clustering.scaffolding.logging;

import org.apache.commons.logging.Log;

/**
 * A NoLevelLog that writes to the trace level of the given Log.
 *
 */
public class LogTrace implements NoLevelLog {

	private Log log;

	public LogTrace(Log log) {
		this.log = log;
	}

	public boolean isEnabled() {
		return this.log.isTraceEnabled();
	}

	public void log(Object o) {
		log.trace(o);
	}

	public void log(Object o, Throwable t) {
		log.trace(o, t);
	}

}
