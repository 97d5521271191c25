package unnamed;

import java.util.ArrayList;

/**
 * One element of the XML exchanged with the server: a name, a text value and child elements in
 * document order.
 */
public class RequestParams {
    private final String name;
    private String text;
    private final ArrayList<RequestParams> children = new ArrayList<RequestParams>();

    public RequestParams(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The element's text, null when it has none. */
    public String getValue() {
        return text;
    }

    public void addChild(RequestParams child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public RequestParams getChild(int index) {
        return children.get(index);
    }
}
