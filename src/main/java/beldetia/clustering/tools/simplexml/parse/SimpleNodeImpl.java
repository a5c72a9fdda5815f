package beldetia.clustering.tools.simplexml.parse;

/**
 * Implements the SimpleNode interface.
 * @see SimpleNode
 */
public class SimpleNodeImpl implements SimpleNode {
	StringBuffer data = null;
	String name = null;
	boolean pendingSpace = false;
	public SimpleNodeImpl(String name) {
		this.name = name;
	}
	@Override
	public String getData() {
		if (data == null) {
			return null;
		} else {
			return data.toString();
		}
	}
	/**
	 * Notifies the SimpleNode about the data it contains.
	 * @param c
	 */
	public void appendDataChar(char c) {
		if (data == null) {
			data = new StringBuffer();
		}
		if (Character.isWhitespace(c)) {
			if (data.length() != 0) {
				pendingSpace = true;
			}
		} else {
			if (pendingSpace) {
				data.append(' ');
				pendingSpace = false;
			}
			data.append(c);
		}
	}
	@Override
	public String getName() {
		return name;
	}
	/**
	 * Not yet supported.
	 */
	@Override
	public String getAttribute(String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
