package unnamed;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The timing of a container element (one whose children are timed): its own duration and its
 * timed children.
 */
public abstract class TimeContainerElement {
    final ImageNode element;

    TimeContainerElement(ImageNode element) {
        this.element = element;
    }

    /** The "dur" attribute of the element in seconds; 0 when it is not set or not a clock value. */
    static float durationOf(Element element) {
        String dur = element.getAttribute("dur");
        if (dur == null || dur.length() == 0) {
            return 0.0f;
        }
        try {
            return TimeValue.parseClockValue(dur) / 1000.0f;
        } catch (IllegalArgumentException e) {
            return 0.0f;
        }
    }

    /** The explicit duration of the container in seconds, 0 when none is given. */
    public float getDuration() {
        return durationOf(this.element);
    }

    /** The children whose timing this container controls. */
    public abstract NodeList getTimeChildren();
}
