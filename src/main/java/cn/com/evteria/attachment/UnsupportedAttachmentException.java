package cn.com.evteria.attachment;

/**
 * The chosen file is of a media type an MMS slide cannot hold.
 */
public class UnsupportedAttachmentException extends Exception {
    public UnsupportedAttachmentException() {
    }

    public UnsupportedAttachmentException(String message) {
        super(message);
    }
}
