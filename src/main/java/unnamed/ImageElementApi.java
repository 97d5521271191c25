package unnamed;

import org.w3c.dom.DOMException;

/**
 * What a slideshow image element offers: its source, its begin and end readings, its display
 * attributes (alpha, width) and whether it is shown.
 */
public interface ImageElementApi {
    /** Begin readings as written in the "begin" attribute. */
    Indexed getSource2();

    /** End readings as written in the "end" attribute. */
    Indexed getBaseSource();

    float getAlpha();

    void setAlpha(float alpha);

    void setWidth(float width) throws DOMException;

    void setSource2(String source) throws DOMException;

    /** The "src" attribute. */
    String getSourceAttribute();

    /** Whether the element is shown now. */
    boolean isVisible();

    /** Whether the element has a resolved begin, so it can be shown at all. */
    boolean isEnabled();

    /** Shows the element (again). */
    void refresh();

    /** Hides the element and returns it to its first state. */
    void reset();

    /** ImageDelegate.STATE_IDLE or ImageDelegate.STATE_SHOWN. */
    short getState();
}
