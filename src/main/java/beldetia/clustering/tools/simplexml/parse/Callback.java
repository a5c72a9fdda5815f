package beldetia.clustering.tools.simplexml.parse;

/**
 * Receives callbacks from the SimpleParser.
 * @see SimpleParser
 */
public interface Callback {
	/**
	 * Called when a node has been opened.
	 * @param node Node opened.
	 * @param parent Parent of node. Null if opened on top level.
	 */
	void nodeOpened(SimpleNode node,SimpleNode parent);
	
	/**
	 * Called when a node was closed.
	 * @param node Node whose closing parent is parsed.
	 * @param parent Parent of the node. Null if it was opened on top level.
	 */
	void nodeClosed(SimpleNode node,SimpleNode parent);
	
	/**
	 * Reports an error in the parsing.
	 * @param message Message to report.
	 */
	void error(String message);
}
