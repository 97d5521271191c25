package unnamed;

/**
 * A read report from the recipient's side (M-Read-Orig.ind, message type 136): the id of the
 * message that was read, who read it and the read status.
 */
public class BytesRequest extends SettingsWrapper {
    public BytesRequest() throws ServiceException {
        setRetryCount(136);
    }

    BytesRequest(PduHeaders headers) {
        super(headers);
    }

    /** Message-ID (0x8B) of the message that was read. */
    public byte[] getAttachment() {
        return store.getByteValue(0x8B);
    }

    /** Read-Status (0x9B): 128 read, 129 deleted without being read. */
    public int getReadStatus() {
        return store.getInt(0x9B);
    }

    public long getDate() {
        return store.getLongValue(0x85);
    }

    public DataBlock[] getTo() {
        return store.getDataBlocks(0x97);
    }
}
