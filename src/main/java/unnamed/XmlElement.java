package unnamed;

/**
 * An event of a slideshow document, such as "SimlDocumentEnd" when the last slide has been shown:
 * its type, the document it happened on and when.
 */
public class XmlElement {
    private final String type;
    private Object target;
    private long timeStamp;

    public XmlElement(String type) {
        this.type = type;
        this.timeStamp = System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
