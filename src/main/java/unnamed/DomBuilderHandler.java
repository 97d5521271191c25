/*
 * SAX handler that builds an XmlDocument tree from parse events. Each start tag creates an element
 * under the current node, and each end tag moves back to that node's parent. Text content is
 * dropped. reset must be called before parsing, because it creates the document and makes it the
 * current node.
 */
package unnamed;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DomBuilderHandler extends DefaultHandler {
	private Node current;
	private XmlDocument document;

	public DomBuilderHandler() {
	}

	public void reset() {
		document = new XmlDocumentImpl();
		current = document;
	}

	public XmlDocument getDocument() {
		return document;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		current = current.getParentNode();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attrs) {
		// The element is named by its local name, and its attributes are also keyed by their local
		// names.
		Element element = document.createElement(localName);
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				element.setAttribute(attrs.getLocalName(i), attrs.getValue(i));
			}
		}
		current.appendChild(element);
		current = element;
	}
}
