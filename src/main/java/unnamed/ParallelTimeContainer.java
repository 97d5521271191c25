package unnamed;

import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;

/**
 * A container whose timed children run side by side; "endsync" says which child ends it.
 */
public interface ParallelTimeContainer {
    String getEndSync();

    void setEndSync(String endSync) throws DOMException;

    /** The latest end of the children, or -1 when it cannot be known. */
    float getLastEndTime();

    /** The children active at the time (in milliseconds). */
    NodeList getElementsActiveAt(float time);

    NodeList getTimeChildren();

    float getDuration();
}
