package beldetia.clustering.tools.simplexml.parse;

/**
 * Simple node of the parsed XML document.
 */
public interface SimpleNode {
	/**
	 * Returns the data the node contains.
	 * 
	 * @return The data. Normalized by \s+->' '.
	 */
	String getData();

	/**
	 * Retrieves the name of the node ( <name/> )
	 * 
	 * @return The name of the node.
	 */
	String getName();

	/**
	 * Retrieves the value of a parameter.
	 * 
	 * @param name
	 *            Name of the parameter.
	 * @return Value of the parameter or the empty string.
	 */
	String getAttribute(String name);
}
