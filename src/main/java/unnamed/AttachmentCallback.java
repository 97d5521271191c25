package unnamed;

/**
 * An outgoing MMS (M-Send.req, message type 128): recipients, subject, date and the part body
 * inherited from PropertyAccessor. A new one carries MMS version 1.2, a transaction id and the
 * multipart/related content type.
 */
public class AttachmentCallback extends PropertyAccessor {
    private static final byte[] MULTIPART_RELATED = "application/vnd.wap.multipart.related".getBytes();

    public AttachmentCallback() {
        try {
            setRetryCount(128);
            setVoiceLimit(PduHeaders.CURRENT_MMS_VERSION);
        } catch (ServiceException e) {
            // 128 and 0x12 are valid octets.
            throw new IllegalStateException(e);
        }
        store.setByteValue(MULTIPART_RELATED, 0x84);
        store.setByteValue(("T" + Long.toHexString(System.currentTimeMillis())).getBytes(), 0x98);
    }

    AttachmentCallback(PduHeaders headers, FileRegistry body) {
        super(headers, body);
    }

    /** Adds the addresses to the To field (0x97). */
    public void addRecipients(DataBlock[] recipients) {
        for (DataBlock recipient : recipients) {
            store.appendDataBlock(recipient, 0x97);
        }
    }

    public DataBlock[] getTo() {
        return store.getDataBlocks(0x97);
    }

    public byte[] getTransactionId() {
        return store.getByteValue(0x98);
    }
}
