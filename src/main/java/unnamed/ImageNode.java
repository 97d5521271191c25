/*
 * Element contract that adds a get and set pair for a source string.
 */
package unnamed;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public interface ImageNode extends Element {

    public void setSource(String source) throws DOMException;

    public String getSource();
}
