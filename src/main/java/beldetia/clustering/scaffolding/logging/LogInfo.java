package beldetia.clustering.scaffolding.logging;

import org.apache.commons.logging.Log;

/**
 * A NoLevelLog that writes to the info level of the given Log.
 *
 */
public class LogInfo implements NoLevelLog {

	private Log log;

	public LogInfo(Log log) {
		this.log = log;
	}

	public boolean isEnabled() {
		return this.log.isInfoEnabled();
	}

	public void log(Object o) {
		log.info(o);
	}

	public void log(Object o, Throwable t) {
		log.info(o, t);
	}

}
