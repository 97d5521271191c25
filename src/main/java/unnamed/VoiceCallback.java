/*
 * Serializable callback contract for querying, reading, writing and removing values, each keyed by
 * a MessageRef and a string key and each able to fail with the listed protocol, server or service
 * exceptions. A separate switch turns the callback on or off.
 */
package unnamed;

import java.io.Serializable;

public interface VoiceCallback extends Serializable {
    String queryValue(MessageRef messageRef, String key) throws WrappedException, ProtocolException, ServerException, ServiceException2;

    String readValue(MessageRef messageRef, String key) throws WrappedException, ProtocolException, ServerException, ServiceException2;

    void removeValue(MessageRef messageRef, String key) throws WrappedException, ProtocolException, ServerException, ServiceException2;

    void setEnabled(boolean enabled);

    void writeValue(MessageRef messageRef, String key) throws WrappedException, ProtocolException, ServerException, ServiceException2;
}
