package unnamed;

import org.w3c.dom.DOMException;

/**
 * Text with a start and end position in its source document.
 */
public interface TextNode {
  /**
   * Specify the start of text in a source document.
   * @param position start of text
   * @throws DOMException if the position cannot be set
   */
  void setStart(int position) throws DOMException;

  /**
   * Text of the node.
   * @return text
   */
  String getText();

  /**
   * Specify the end of text in a source document.
   * @param position end of text
   * @throws DOMException if the position cannot be set
   */
  void setEnd(int position) throws DOMException;

  /**
   * Set the text.
   * @param value new text
   * @throws DOMException if the text cannot be set
   */
  void setText(String value) throws DOMException;

  /**
   * Start of node in source.
   * @return start
   */
  int getStart();

  /**
   * End of node in source.
   * @return end
   */
  int getEnd();
}
