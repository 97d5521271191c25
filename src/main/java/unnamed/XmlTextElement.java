/*
 * Element that lowercases its tag name at construction. Its ImageNode source methods ignore
 * writes, and getSource always returns null.
 */
package unnamed;

import org.w3c.dom.DOMException;

public class XmlTextElement extends ElementImpl implements ImageNode {
    XmlTextElement(final XmlDocument doc, final String tn) {
        super(doc, tn.toLowerCase());
    }

    @Override
    public void setSource(final String source) throws DOMException {
    }

    @Override
    public String getSource() {
        return null;
    }
}
