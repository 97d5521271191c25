package unnamed;

import org.w3c.dom.Document;

/**
 * A slideshow (SMIL) document: a DOM document whose createElement gives the typed elements of this
 * package (ImageElement for "img", XmlTextElement for the rest).
 */
public interface XmlDocument extends Document {
}
