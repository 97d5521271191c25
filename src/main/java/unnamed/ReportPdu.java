package unnamed;

/**
 * A delivery report (M-Delivery.ind, message type 134): the id of the sent message, the
 * recipient and the delivery status.
 */
public class ReportPdu extends SettingsWrapper {
    public ReportPdu() throws ServiceException {
        setRetryCount(134);
    }

    ReportPdu(PduHeaders headers) {
        super(headers);
    }

    /** Message-ID (0x8B) of the message the report is about. */
    public byte[] getMessageId() {
        return store.getByteValue(0x8B);
    }

    /** Status (0x95): 128 expired, 129 retrieved, 130 rejected, 131 deferred, 132 unrecognised. */
    public int getStatus() {
        return store.getInt(0x95);
    }

    public long getDate() {
        return store.getLongValue(0x85);
    }

    public DataBlock[] getTo() {
        return store.getDataBlocks(0x97);
    }
}
