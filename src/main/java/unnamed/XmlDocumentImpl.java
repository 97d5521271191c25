package unnamed;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * The slideshow document DomBuilderHandler fills. It makes elements only: "img" gives an
 * ImageElement, any other name an XmlTextElement (names are kept in lower case).
 */
public class XmlDocumentImpl extends NodeImpl implements XmlDocument {
    private String documentURI;
    private String xmlVersion = "1.0";
    private boolean xmlStandalone;
    private boolean strictErrorChecking = true;

    public XmlDocumentImpl() {
        super(null);
    }

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return Node.DOCUMENT_NODE;
    }

    /** A document has no text content of its own. */
    @Override
    public String getTextContent() {
        return null;
    }

    @Override
    public void setTextContent(String textContent) {
    }

    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        return null;
    }

    public Element getDocumentElement() {
        for (Node child : children) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    public Element createElement(String tagName) throws DOMException {
        if ("img".equalsIgnoreCase(tagName)) {
            return new ImageElement(this, tagName);
        }
        return new XmlTextElement(this, tagName);
    }

    public DocumentFragment createDocumentFragment() {
        throw unsupported("document fragments");
    }

    public Text createTextNode(String data) {
        throw unsupported("text nodes");
    }

    public Comment createComment(String data) {
        throw unsupported("comments");
    }

    public CDATASection createCDATASection(String data) throws DOMException {
        throw unsupported("CDATA sections");
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        throw unsupported("processing instructions");
    }

    public Attr createAttribute(String name) throws DOMException {
        throw unsupported("attribute nodes");
    }

    public EntityReference createEntityReference(String name) throws DOMException {
        throw unsupported("entity references");
    }

    /** All elements with the name, in document order; "*" matches every element. */
    public NodeList getElementsByTagName(String tagname) {
        return new FilteredNodeList(this, "*".equals(tagname) ? null : tagname, true);
    }

    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        throw unsupported("importNode");
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        throw unsupported("namespaces");
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        throw unsupported("namespaces");
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        throw unsupported("namespaces");
    }

    /** The first element, in document order, whose "id" attribute equals elementId. */
    public Element getElementById(String elementId) {
        NodeList all = getElementsByTagName("*");
        for (int i = 0, n = all.getLength(); i < n; i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("id") && e.getAttribute("id").equals(elementId)) {
                return e;
            }
        }
        return null;
    }

    public String getInputEncoding() {
        return null;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return xmlStandalone;
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        this.xmlStandalone = xmlStandalone;
    }

    public String getXmlVersion() {
        return xmlVersion;
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
        this.xmlVersion = xmlVersion;
    }

    public boolean getStrictErrorChecking() {
        return strictErrorChecking;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
        this.strictErrorChecking = strictErrorChecking;
    }

    public String getDocumentURI() {
        return documentURI;
    }

    public void setDocumentURI(String documentURI) {
        this.documentURI = documentURI;
    }

    public Node adoptNode(Node source) throws DOMException {
        throw unsupported("adoptNode");
    }

    public DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
        normalize();
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        throw unsupported("renameNode");
    }
}
