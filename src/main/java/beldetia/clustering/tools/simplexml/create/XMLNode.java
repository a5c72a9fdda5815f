package beldetia.clustering.tools.simplexml.create;

public interface XMLNode<S> {
    /**
     * Can not be added, if closed
     */
    public void addAttribute(String name, String value);
    /**
     * Can not be added, if closed
     */
    public void addChild(XMLNode<S> child);

    public void hintAttributesDone();
    public void hintChildsDone();

    public void close();

    public String getName();
}
