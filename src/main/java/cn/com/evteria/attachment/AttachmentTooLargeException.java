package cn.com.evteria.attachment;

/**
 * Adding the file would take the message over the MMS size limit.
 */
public class AttachmentTooLargeException extends Exception {
    public AttachmentTooLargeException() {
    }

    public AttachmentTooLargeException(String message) {
        super(message);
    }
}
