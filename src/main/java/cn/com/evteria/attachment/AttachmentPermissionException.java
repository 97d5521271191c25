package cn.com.evteria.attachment;

/**
 * The picture cannot be taken as it is (it would take the message over the size limit); the caller may scale it down and try again.
 */
public class AttachmentPermissionException extends Exception {
    public AttachmentPermissionException() {
    }

    public AttachmentPermissionException(String message) {
        super(message);
    }
}
