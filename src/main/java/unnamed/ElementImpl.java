package unnamed;

import java.util.LinkedHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * An element of an XmlDocument: a tag name and string attributes in the order they were set.
 * Attributes are read and written by name only; attribute nodes and namespaces are not supported.
 */
public class ElementImpl extends NodeImpl implements Element {
    private final String tagName;
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

    public ElementImpl(XmlDocument owner, String tagName) {
        super(owner);
        this.tagName = tagName;
    }

    public String getNodeName() {
        return tagName;
    }

    public short getNodeType() {
        return Node.ELEMENT_NODE;
    }

    public String getTagName() {
        return tagName;
    }

    /** An attribute that is not set reads as the empty string. */
    public String getAttribute(String name) {
        String value = attributes.get(name);
        return value == null ? "" : value;
    }

    public void setAttribute(String name, String value) throws DOMException {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) throws DOMException {
        attributes.remove(name);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    @Override
    public boolean hasAttributes() {
        return !attributes.isEmpty();
    }

    @Override
    public NamedNodeMap getAttributes() {
        throw unsupported("attribute nodes");
    }

    public Attr getAttributeNode(String name) {
        throw unsupported("attribute nodes");
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        throw unsupported("attribute nodes");
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        throw unsupported("attribute nodes");
    }

    /** All descendant elements with the name, in document order; "*" matches every element. */
    public NodeList getElementsByTagName(String name) {
        return new FilteredNodeList(this, "*".equals(name) ? null : name, true);
    }

    public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
        throw unsupported("namespaces");
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
        throw unsupported("namespaces");
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        throw unsupported("namespaces");
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
        throw unsupported("namespaces");
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        throw unsupported("namespaces");
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
        throw unsupported("namespaces");
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
        throw unsupported("namespaces");
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException {
        throw unsupported("ID attributes");
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
        throw unsupported("ID attributes");
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        throw unsupported("ID attributes");
    }

    @Override
    public boolean isEqualNode(Node arg) {
        return super.isEqualNode(arg) && arg instanceof ElementImpl
                && attributes.equals(((ElementImpl) arg).attributes);
    }
}
