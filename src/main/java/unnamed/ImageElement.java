/*
 * Xml image element whose rendering state, such as alpha, width, visibility and sources, is
 * handled by an ImageDelegateImpl built with this element as both arguments. The src attribute
 * itself is stored as a plain element attribute. setSource2 and getSourceAttribute go straight to
 * that attribute, and the other members forward to the delegate.
 */
package unnamed;

import org.w3c.dom.DOMException;

/**
 * Represents an image-based xml element.
 */
public class ImageElement extends XmlTextElement implements ImageElementApi {
    /**
     * Holds the element's non-attribute image state; each element has its own delegate.
     */
    ImageDelegate delegate = new ImageDelegateImpl(this, this);

    /**
     * Constructs a new instance of <code>ImageElement</code>.
     */
    ImageElement(final XmlDocument owner, final String name) {
        super(owner, name);
    }

    @Override
    public Indexed getSource2() {
        return this.delegate.getSource2();
    }

    @Override
    public void setAlpha(final float aAlpha) {
        this.delegate.setAlpha(aAlpha);
    }

    @Override
    public float getAlpha() {
        return this.delegate.getAlpha();
    }

    /**
     * Only updates the attribute; nothing is forwarded to the delegate here.
     */
    @Override
    public void setSource2(final String source) throws DOMException {
        setAttribute("src", source);
    }

    @Override
    public void setWidth(final float width) throws DOMException {
        this.delegate.setWidth(width);
    }

    @Override
    public boolean isVisible() {
        return this.delegate.isVisible();
    }

    @Override
    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    @Override
    public void reset() {
        this.delegate.reset();
    }

    @Override
    public Indexed getBaseSource() {
        return this.delegate.getBaseSource();
    }

    @Override
    public void refresh() {
        this.delegate.refresh();
    }

    @Override
    public short getState() {
        return this.delegate.getState();
    }

    @Override
    public String getSourceAttribute() {
        return getAttribute("src");
    }
}
