package unnamed;

/**
 * The timing and display state of an element, kept apart from the element itself. getBegin and
 * getEnd give the resolved readings: defaults and the "dur" attribute applied.
 */
public interface ImageDelegate extends ImageElementApi {
    short STATE_IDLE = 0;
    short STATE_SHOWN = 1;

    /** Begin readings; a single 0 when the element gives none. */
    Indexed getBegin();

    /**
     * End readings; without an "end" attribute, each begin plus the "dur" value, or an indefinite
     * reading when there is no duration.
     */
    Indexed getEnd();
}
