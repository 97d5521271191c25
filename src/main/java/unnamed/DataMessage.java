/*
 * Message type built on SettingsWrapper. Its public constructor sets retry count 130, and its
 * accessors read and write fields in the shared store by fixed numeric keys. The profile is
 * written and read under the same key.
 */
package unnamed;

public class DataMessage extends SettingsWrapper {
    public DataMessage() throws ServiceException {
        setRetryCount(130);
    }

    DataMessage(final PduHeaders headers) {
        super(headers);
    }

    public byte[] getBody() {
        return store.getByteValue(131);
    }

    public long getTimestamp() {
        return store.getLongValue(136);
    }

    @Override
    public void setProfile(final DataBlock profile) {
        store.setDataBlock(profile, 137);
    }

    public long getSize() {
        return store.getLongValue(142);
    }

    public DataBlock getPayload() {
        return store.getDataBlock(150);
    }

    @Override
    public DataBlock getProfile() {
        return store.getDataBlock(137);
    }

    public byte[] getHeader() {
        return store.getByteValue(152);
    }
}
