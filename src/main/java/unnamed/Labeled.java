package unnamed;

import org.w3c.dom.Element;

/**
 * An element of the slideshow document that is named by its "id" attribute, so that other
 * elements can refer to it (read with getAttribute("id")).
 */
public interface Labeled extends Element {
}
