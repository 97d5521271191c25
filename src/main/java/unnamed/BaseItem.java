package unnamed;

/**
 * Base of the plain item elements of a slideshow document; like XmlTextElement, it keeps its
 * tag name in lower case.
 */
public class BaseItem extends ElementImpl {
    BaseItem(XmlDocument owner, String name) {
        super(owner, name.toLowerCase());
    }
}
