package unnamed;

/**
 * A document that tells about its events: onResult registers a receiver for one event type
 * (e.g. "SimlDocumentEnd"); capture receivers are told before the others.
 */
public interface Listener {
    void onResult(String type, Receiver receiver, boolean capture);

    /** Told about each event of the types it was registered for. */
    interface Receiver {
        void onEvent(XmlElement event);
    }
}
