/*
 * Lookup contract mapping a string to an XmlElement, which may throw DOMException.
 */
package unnamed;

import org.w3c.dom.DOMException;

public abstract interface NodeResolver
{
	public abstract XmlElement findElement(String paramString)
		throws DOMException;
}
