/*
 * Base class for requests serialized as XML. getRequest creates a root RequestParams named
 * "request" and lets the subclass fill it in populateRequest. RequestWriter then turns the tree
 * into a string, and addChild gives subclasses a one-line way to add a text element.
 */
package unnamed;

public abstract class XmlRequest {
    private String name;
    private int    priority;
    private String value;
    public int depth = 0;

    private String buildRequest() throws Exception
    {
        RequestParams rp = new RequestParams("request");
        populateRequest(rp);
        RequestWriter xmlDocument = new RequestWriter();
        return xmlDocument.write(rp);
    }

    public final String getRequest() throws Exception
    {
        return buildRequest();
    }

    protected abstract void populateRequest(RequestParams rp) ;

    /**
     * Creates a child element with the given tag name and text, then appends it to parent.
     */
    protected void addChild(RequestParams parent, String name, String value)
    {
        RequestParams child = new RequestParams(name);
        child.setText(value);
        parent.addChild(child);
    }

    public void setName(String name) {
        this.name = name;
    }

    public final String getName2() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }
    public int getPriority(){
        return priority;
    }
    public final String getValue() {
        return value;
    }
}
