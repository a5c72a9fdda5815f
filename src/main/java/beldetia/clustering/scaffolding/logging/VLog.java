/*
 * Extends the commons-logging Log contract with three added verbose levels, each with an enabled
 * check and message methods taking an optional Throwable.
 */
package beldetia.clustering.scaffolding.logging;

import org.apache.commons.logging.Log;

/**
 * This VLog interface defines verbose functionality.
 *
 */
public interface VLog extends Log {

	public boolean isVerboseEnabled();

	public void verbose(Object o);

	public void verbose(Object o, Throwable t);

	public boolean isVVerboseEnabled();

	public void vverbose(Object o);

	public void vverbose(Object o, Throwable t);

	public boolean isVVVerboseEnabled();

	public void vvverbose(Object o);

	public void vvverbose(Object o, Throwable t);

	/**
	 * Gives callers a plain Log, without the verbose methods.
	 */
	public Log getUnderlyingLog();

}
