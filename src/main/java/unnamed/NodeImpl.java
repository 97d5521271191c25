package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Tree part shared by XmlDocumentImpl and ElementImpl: parent, ordered children and user data.
 * The tree holds element nodes only (the document makes no text, comment or attribute nodes).
 */
abstract class NodeImpl implements Node {
    final XmlDocument document;
    NodeImpl parent;
    final ArrayList<Node> children = new ArrayList<Node>();
    private HashMap<String, Object> userData;

    NodeImpl(XmlDocument document) {
        this.document = document;
    }

    static DOMException unsupported(String what) {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, what + " is not supported");
    }

    public String getNodeValue() throws DOMException {
        return null;
    }

    /** Documents and elements have no value, so setting one has no effect. */
    public void setNodeValue(String nodeValue) throws DOMException {
    }

    public Node getParentNode() {
        return parent;
    }

    /** A live list of the direct children. */
    public NodeList getChildNodes() {
        return new FilteredNodeList(this, null, false);
    }

    public Node getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public Node getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    public Node getPreviousSibling() {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this);
        return i > 0 ? parent.children.get(i - 1) : null;
    }

    public Node getNextSibling() {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this);
        return i >= 0 && i < parent.children.size() - 1 ? parent.children.get(i + 1) : null;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public org.w3c.dom.Document getOwnerDocument() {
        return document;
    }

    private NodeImpl adopt(Node newChild) {
        if (!(newChild instanceof NodeImpl) || ((NodeImpl) newChild).document != ownerOf(this)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "node belongs to another document");
        }
        for (Node n = this; n != null; n = n.getParentNode()) {
            if (n == newChild) {
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "node is an ancestor");
            }
        }
        NodeImpl child = (NodeImpl) newChild;
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        child.parent = this;
        return child;
    }

    private static XmlDocument ownerOf(NodeImpl node) {
        return node.document != null ? node.document : (XmlDocument) node;
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        if (refChild == null) {
            return appendChild(newChild);
        }
        if (children.indexOf(refChild) < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "reference node is not a child");
        }
        if (newChild == refChild) {
            return newChild;
        }
        NodeImpl child = adopt(newChild);
        children.add(children.indexOf(refChild), child);
        return child;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        if (children.indexOf(oldChild) < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "old node is not a child");
        }
        if (newChild == oldChild) {
            return oldChild;
        }
        insertBefore(newChild, oldChild);
        return removeChild(oldChild);
    }

    public Node removeChild(Node oldChild) throws DOMException {
        int i = children.indexOf(oldChild);
        if (i < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "node is not a child");
        }
        children.remove(i);
        ((NodeImpl) oldChild).parent = null;
        return oldChild;
    }

    public Node appendChild(Node newChild) throws DOMException {
        NodeImpl child = adopt(newChild);
        children.add(child);
        return child;
    }

    public boolean hasChildNodes() {
        return !children.isEmpty();
    }

    public Node cloneNode(boolean deep) {
        throw unsupported("cloneNode");
    }

    /** There are no text nodes to merge. */
    public void normalize() {
    }

    public boolean isSupported(String feature, String version) {
        return false;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    /** Nodes made without a namespace ignore a prefix. */
    public void setPrefix(String prefix) throws DOMException {
    }

    public String getLocalName() {
        return null;
    }

    public boolean hasAttributes() {
        return false;
    }

    public String getBaseURI() {
        return null;
    }

    public short compareDocumentPosition(Node other) throws DOMException {
        throw unsupported("compareDocumentPosition");
    }

    public String getTextContent() throws DOMException {
        StringBuilder sb = new StringBuilder();
        for (Node child : children) {
            sb.append(child.getTextContent());
        }
        return sb.toString();
    }

    /** Removes every child; text nodes cannot be made, so only an empty text is accepted. */
    public void setTextContent(String textContent) throws DOMException {
        if (textContent != null && textContent.length() > 0) {
            throw unsupported("text content");
        }
        while (!children.isEmpty()) {
            removeChild(children.get(0));
        }
    }

    public boolean isSameNode(Node other) {
        return this == other;
    }

    public String lookupPrefix(String namespaceURI) {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return namespaceURI == null;
    }

    public String lookupNamespaceURI(String prefix) {
        return null;
    }

    public boolean isEqualNode(Node arg) {
        if (arg == this) {
            return true;
        }
        if (arg == null || arg.getNodeType() != getNodeType() || !getNodeName().equals(arg.getNodeName())) {
            return false;
        }
        NodeList other = arg.getChildNodes();
        if (other.getLength() != children.size()) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            if (!children.get(i).isEqualNode(other.item(i))) {
                return false;
            }
        }
        return true;
    }

    public Object getFeature(String feature, String version) {
        return null;
    }

    /** The handler is not kept: nodes are never cloned, imported or renamed here. */
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        if (userData == null) {
            userData = new HashMap<String, Object>();
        }
        return data == null ? userData.remove(key) : userData.put(key, data);
    }

    public Object getUserData(String key) {
        return userData == null ? null : userData.get(key);
    }
}
