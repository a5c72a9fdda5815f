package beldetia.clustering.scaffolding.logging;

/**
 * A Log without levels, the isEnabled level can be controlled by the class.
 *
 */
public interface NoLevelLog {

	public boolean isEnabled();

	public void log(Object o);

	public void log(Object o, Throwable t);

}
