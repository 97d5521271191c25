package unnamed;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * ImageDelegate for one element. Timing attributes ("begin", "end", "dur") are read from owner;
 * display attributes ("src", "alpha", "width") are read from and written to target.
 */
public class ImageDelegateImpl implements ImageDelegate {
    final Element owner;
    final Element target;
    private short state = STATE_IDLE;

    public ImageDelegateImpl(Element owner, Element target) {
        this.owner = owner;
        this.target = target;
    }

    /**
     * Parses a ';'-separated list of offset or "indefinite" values. Values of other kinds (event
     * or sync-based) are left out.
     */
    static Indexed parseReadings(String attribute) {
        ArrayList<Reading> list = new ArrayList<Reading>();
        if (attribute != null) {
            for (String part : attribute.split(";")) {
                String value = part.trim();
                if (value.length() == 0) {
                    continue;
                }
                try {
                    list.add(new TimeValue(value, 3));
                } catch (IllegalArgumentException e) {
                    // not an offset value
                }
            }
        }
        return new SafeList(list);
    }

    public Indexed getSource2() {
        return parseReadings(owner.getAttribute("begin"));
    }

    public Indexed getBaseSource() {
        return parseReadings(owner.getAttribute("end"));
    }

    public Indexed getBegin() {
        Indexed begin = getSource2();
        return begin.getLength() > 0 ? begin : parseReadings("0");
    }

    public Indexed getEnd() {
        Indexed end = getBaseSource();
        if (end.getLength() > 0) {
            return end;
        }
        float dur = TimeContainerElement.durationOf(owner);
        ArrayList<Reading> list = new ArrayList<Reading>();
        Indexed begin = getBegin();
        for (int i = 0; i < begin.getLength(); i++) {
            Reading b = begin.item(i);
            if (dur > 0 && b.isEnabled()) {
                list.add(new TimeValue(Math.round((b.getWeight() + dur) * 1000.0) + "ms", 2));
            } else {
                list.add(new TimeValue("indefinite", 1));
            }
        }
        return new SafeList(list);
    }

    /** The "alpha" attribute; 1 (opaque) when it is not set or not a number. */
    public float getAlpha() {
        try {
            return Float.parseFloat(target.getAttribute("alpha"));
        } catch (NumberFormatException e) {
            return 1.0f;
        }
    }

    public void setAlpha(float alpha) {
        target.setAttribute("alpha", Float.toString(alpha));
    }

    public void setWidth(float width) throws DOMException {
        target.setAttribute("width", Float.toString(width));
    }

    public void setSource2(String source) throws DOMException {
        target.setAttribute("src", source);
    }

    public String getSourceAttribute() {
        return target.getAttribute("src");
    }

    public boolean isVisible() {
        return state == STATE_SHOWN;
    }

    public boolean isEnabled() {
        Indexed begin = getBegin();
        for (int i = 0; i < begin.getLength(); i++) {
            if (begin.item(i).isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public void refresh() {
        state = STATE_SHOWN;
    }

    public void reset() {
        state = STATE_IDLE;
    }

    public short getState() {
        return state;
    }
}
