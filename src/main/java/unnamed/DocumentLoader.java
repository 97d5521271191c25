/*
 * Loads an XML-like document from a stream into a RequestParams tree and searches it by element
 * name. load calls parseStream, which stores the parsed root in document and then calls the
 * onDocumentLoaded hook, which subclasses can override.
 */
package unnamed;

import java.io.InputStream;

public class DocumentLoader
{
	protected RequestParams document;
	public String label;

	private void parseStream(final InputStream stream) throws Exception
	{
		final DocumentParser builder = new DocumentParser();
		// The parsed root is kept so that findElement can later search it when called with a null
		// parent.
		document = builder.parse(stream);
		if (document != null)
		{
			onDocumentLoaded(document);
		}
	}

	/**
	 * Depth-first search: each child is tested and, if it has children of its own, searched before
	 * its next sibling. The first match in that order is returned, or null if none matches; a null
	 * parent means searching from the loaded root.
	 */
	public RequestParams findElement(RequestParams parent, final String elementName)
	{
		if (parent == null)
		{
			parent = document;
		}
		if (parent.getName().equals(elementName))
		{
			return parent;
		}

		for (int i = 0; i < parent.getChildCount(); ++i)
		{
			final RequestParams child = parent.getChild(i);
			if (child.getName().equals(elementName))
			{
				return child;
			}
			else if (child.getChildCount() > 0)
			{
				final RequestParams e = findElement(child, elementName);
				if (e != null)
				{
					return e;
				}
			}
		}
		return null;
	}

	public void onDocumentLoaded(RequestParams element)
	{
	}

	public final void load(final InputStream stream) throws Exception
	{
		parseStream(stream);
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

}
