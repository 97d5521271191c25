/*
 * Builds one message-list entry from a cursor row, reading fixed column positions that differ
 * between the two constructors. Both derive a numeric state from a status value and the box type.
 * The typed constructor can also load MMS content through ContactInfo, along with attachments,
 * subject and a formatted or expired date, or it appends a stored link for wpm rows. getStatusText
 * later combines type, box, MMS flags, state and readReport into a label and may rewrite state
 * while doing so.
 */
package cn.com.evteria.walisms;

import android.provider.Telephony;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.evteria.attachment.Attachment;
import cn.com.evteria.attachment.AttachmentList;
import unnamed.AttachmentCallback;
import unnamed.ContactInfo;
import unnamed.DataMessage;
import unnamed.DeviceInfo;
import unnamed.HttpException;
import unnamed.MessageBodyFormatter;
import unnamed.MmsPdu;
import unnamed.PropertyAccessor;
import unnamed.DataBlock;
import unnamed.ThreadUtils;
import unnamed.UnreadMessages;

/**
 * An entry in the message list.
 */
public final class MessageItem {
    private static String logTag = "MessageItem";
    /**
     * Projection for queryHrefById, read back at index 0.
     */
    private static final String[] hrefColumns = { "href" };

    final Context context;

    /**
     * Box 4, 5 and 6 drive the pending and error checks, and -1 marks an unrecognised type.
     */
    final int boxType;

    /**
     * Always sms for the first constructor; otherwise the type string exactly as passed, even when
     * it is unrecognised.
     */
    final String type;
    String address;
    Uri uri;
    final long messageId;
    long threadId;
    String subjectText;
    String dateText;
    /* package */ String body;
    /* package */ AttachmentList attachments;
    /* package */ int size;
    /* package */ int attachmentType;
    /* package */ int msgType;
    /* package */ int state;
    /**
     * Set only on the mms path.
     */
    private boolean expired;
    /* package */ int mmsFlags;
    /* package */ boolean readReport;

    /**
     * Reads the id from column 6, a status value from column 5, the box from column 4 and the
     * address from column 1. uri, body and threadId stay unset.
     */
    public MessageItem(Context context, Cursor cursor) {
        this.context = context;
        readReport = false;
        type = "sms";
        messageId = cursor.getLong(6);
        long date = cursor.getLong(5);
        boxType = cursor.getInt(4);
        // Boxes 4 and 6 give state 3. Otherwise column 5 decides: -1 gives 0 and 0 gives 7. A
        // value of 64 or more gives 2 in box 5 and 0 elsewhere. Values 32 to 63 give 0, because
        // boxes 4 and 6 never reach that test. Anything else, such as 10 or -5, gives 4.
        if (boxType != 6 && 4 != boxType) {
            if (date == -1) {
                state = 0;
            } else if (0 == date) {
                state = 7;
            } else if (date >= 64) {
                if (5 == boxType) {
                    state = 2;
                } else {
                    state = 0;
                }
            } else if (date >= 32) {
                if (6 != boxType && 4 != boxType) {
                    state = 0;
                } else {
                    state = 3;
                }
            } else {
                state = 4;
            }
        } else {
            state = 3;
        }
        address = cursor.getString(1);
    }

    /**
     * The id at column 1 and thread at column 2 are shared by every type; the remaining columns
     * depend on msgType.
     */
    public MessageItem(Context context, String msgType, Cursor cursor) {
        int lastError = 0;
        this.context = context;
        threadId = cursor.getLong(2);
        messageId = cursor.getLong(1);

        if ("sms".equals(msgType)) {
            readReport = false;
            body = cursor.getString(4);
            long date = cursor.getLong(8);
            boxType = cursor.getInt(7);
            // Same mapping as the first constructor, but it reads the status value from column 8
            // and the box from column 7. For example, box 1 with value 40 gives state 0.
            if (boxType != 6 && 4 != boxType) {
                if (date == -1) {
                    lastError = 0;
                } else if (0 == date) {
                    lastError = 7;
                } else if (date >= 64) {
                    if (5 == boxType) {
                        lastError = 2;
                    } else {
                        lastError = 0;
                    }
                } else if (date >= 32) {
                    if (6 != boxType && 4 != boxType) {
                        lastError = 0;
                    } else {
                        lastError = 3;
                    }
                } else {
                    lastError = 4;
                }
            } else {
                lastError = 3;
            }
            state = lastError;
            uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
            address = cursor.getString(3);
        } else if ("mms".equals(msgType)) {
            uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
            // For MMS, the box is at column 14, the message type at 13, flags at 17 and the
            // subject at 9.
            boxType = cursor.getInt(14);
            this.msgType = cursor.getInt(13);
            mmsFlags = cursor.getInt(17);
            String subject = cursor.getString(9);

            if (!TextUtils.isEmpty(subject)) {
                if (DeviceInfo.isLiquid()) {
                    subjectText = subject;
                } else {
                    // The subject is rebuilt from the int in column 10 and the subject's bytes;
                    // any exception leaves an empty subject text.
                    try {
                        DataBlock p = new DataBlock(
                                cursor.getInt(10), ContactInfo.getBytes(subject));
                        subjectText = p.getString();
                    } catch (Exception e) {
                        subjectText = "";
                    }
                }
            }

            ContactInfo contactInfo = ContactInfo.getInstance(context);
            long dateValue = 0;

            // Type 130 takes address, body, size and date from the loaded DataMessage, and its
            // state ends as 0 with readReport false. When HttpException leaves nothing loaded, the
            // date stays 0, which the expiry check below treats as expired.
            if (130 == this.msgType) {
                lastError = 0;
                DataMessage msg = null;
                try {
                    msg = (DataMessage) contactInfo.load(uri, false);
                } catch (HttpException e) {
                    msg = null;
                }
                if(msg != null){
                    setSubject(msg.getProfile());
                    body = new String(msg.getBody());
                    size = (int) msg.getSize();
                    // The stamp is scaled by 1000 to milliseconds, so 1000 becomes 1000000, for
                    // formatting and for the comparison with the current time.
                    dateValue = msg.getTimestamp() * 1000L;
                }
            } else {
                PropertyAccessor prop = null;
                try {
                    prop = (PropertyAccessor) contactInfo.load(uri, false);
                    // If load throws, prop and attachments both stay null. If only
                    // AttachmentList.create throws, prop is kept for the date lookup below.
                    attachments = AttachmentList.create(context, prop.getTarget());
                    attachmentType = MessageBodyFormatter.getAttachmentType(attachments);
                    size = attachments.getSize();
                } catch (Exception e) {
                    // Keep whatever was loaded before the failure.
                }

                // With nothing loaded, type 132 shows the hidden-sender label and takes the
                // current time as its date.
                if (132 == this.msgType) {
                    MmsPdu resp = (MmsPdu) prop;
                    if (resp != null) {
                        setSubject(resp.getProfile());
                        dateValue = resp.getStamp() * 1000L;
                    } else {
                        setSubject((DataBlock)null);
                        dateValue = System.currentTimeMillis();
                    }
                } else {
                    // With nothing loaded, other types keep a date of 0.
                    if (prop != null) {
                        AttachmentCallback e = (AttachmentCallback) prop;
                        dateValue = e.getStamp() * 1000L;
                    }
                }

                // Column 15 is used only while address is null or equals the anonymous-recipient
                // text. On this path only setSubject for type 132 sets address, so other types
                // parse any non-null value. 128 gives 1, and any other number or unparsable text
                // gives 0.
                String ack = cursor.getString(15);
                if (ack != null && (address == null || address.equals(context.getString(R.string.anonymous_recipient)))) {
                    try {
                        if (Integer.parseInt(ack) == 128) {
                            lastError = 1;
                        } else {
                            lastError = 0;
                        }
                    } catch (NumberFormatException e) {
                        lastError = 0;
                    }
                } else {
                    lastError = 0;
                }

                // Column 16 follows the same address rule, and readReport becomes true only for
                // the value 128.
                String check = cursor.getString(16);
                if (check != null && (address == null || address.equals(context.getString(R.string.anonymous_recipient)))) {
                    try {
                        readReport = Integer.parseInt(check) == 128;
                    } catch (NumberFormatException e) {
                        readReport = false;
                    }
                } else {
                    readReport = false;
                }

                // Check status
                if (lastError == 0 || lastError == 1) {
                    // lastError can only be 0 or 1 here. So box 4 always becomes 6 and box 2
                    // becomes 5, which replaces a value of 1 in those boxes.
                    if (4 == boxType) {
                        lastError = 6;
                    } else if (2 == boxType) {
                        lastError = 5;
                    }
                }

                // Only the first attachment supplies the body, and an empty text part shows the
                // no-subject text instead. size is recomputed from the whole list even when the
                // first part has no text.
                if (attachments != null) {
                    Attachment ap = attachments.get(0);
                    if(ap != null && ap.hasText()){
                        if (ap.getTextPart().isEmpty()) {
                            body = context.getString(R.string.no_subject_view);
                        } else {
                            body = ap.getTextPart().getText();
                        }
                    }
                    size = attachments.getSize();
                }
            }
            // One assignment covers both MMS sub-paths; type 130 arrives here with 0.
            state = lastError;

            // Only type 130 can expire: for it, only a date strictly after now counts as not
            // expired, and a date of 0 or in the past shows the expired label.
            if (130 != this.msgType || dateValue > System.currentTimeMillis()) {
                expired = false;
                // The format resource depends only on whether the type is 130 (received) or not
                // (sent).
                dateText = context.getString(getDateFormatResId(),
                        MessageBodyFormatter.formatTimeStamp(context, dateValue));
            } else {
                expired = true;
                // The message is expired.
                dateText = context.getString(R.string.message_expired);
            }
        } else if(isWpmType(msgType)){
            // wpm rows keep state 0. Their body is column 4 plus the stored link on a new line,
            // which costs one provider query per item.
            readReport = false;
            boxType = cursor.getInt(7);
            StringBuilder sb = new StringBuilder(128);
            sb.append(cursor.getString(4));
            String href = queryHrefById(context, messageId);
            if(href != null){
                sb.append('\n');
                sb.append(href);
            }
            body = sb.toString();
        } else {
            // Unrecognised types keep only id, thread and this box, and with state 0 getStatusText
            // reports them as sent.
            boxType = -1;
        }

        type = msgType;
    }

    /**
     * These checks ignore case, while the typed constructor matches sms and mms exactly. A row
     * typed "SMS" therefore takes the unrecognised branch there but counts as SMS here.
     */
    public static boolean isSmsType(String msgType){
        return "sms".equalsIgnoreCase(msgType);
    }

    public static boolean isMmsType(String msgType){
        return "mms".equalsIgnoreCase(msgType);
    }

    public static boolean isWpmType(String msgType){
        return "wpm".equalsIgnoreCase(msgType);
    }

    /**
     * Returns the link column of the wpm row with this id. It returns null when the cursor is
     * null, has no row, or the query throws. The cursor is closed in every case.
     */
    public static String queryHrefById(Context context, long messageId){
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(UnreadMessages.WPM_CONTENT_URI, hrefColumns,
                    "_id = " + messageId, null, null);
            if(cursor != null && cursor.moveToFirst()){
                return cursor.getString(0);
            }
        }catch(Exception e){
            // A failed lookup yields no link.
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A null block shows the hidden-sender text where the address would be.
     */
    private void setSubject(DataBlock from) {
        if (from != null) {
            address = from.getString();
        } else {
            address = context.getString(R.string.hidden_sender);
        }
    }

    /**
     * Get the first text part for preview.
     */
    public static String getFirstText(AttachmentList attachments){
        // Only the first attachment is examined; null comes back when the list or that entry is
        // null or has no text part.
        Attachment attachment;
        if(attachments != null){
            attachment = attachments.get(0);
            if(attachment != null && attachment.hasText()){
                return attachment.getTextPart().getText();
            }
        }
        return null;
    }

    /**
     * Get the thumbnail used by message conversation.
     */
    public static Bitmap getThumbnail(AttachmentList attachments){
        // Like getFirstText, only the first attachment is examined, here for an image part.
        Attachment attachment;
        if(attachments != null){
            attachment = attachments.get(0);
            if(attachment != null && attachment.hasImage()){
                return attachment.getImagePart().getBitmap();
            }
        }
        return null;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getSubjectText(){
        return this.subjectText;
    }

    public boolean isExpired(){
        return expired;
    }

    public boolean isResendable() {
        // SMS qualifies when ThreadUtils.SmsBox.isOutgoing accepts its box. MMS qualifies for
        // message types 128 and 129 whatever its box.
        return (isSmsType(type) && ThreadUtils.SmsBox.isOutgoing(boxType)) ||
                isMmsType(type) &&
                (msgType == 128 ||
                        msgType == 129);
    }

    public boolean isRetrievable(){
        // Every item except MMS type 130 passes, including SMS items whose msgType stays 0.
        return msgType != 130;
    }

    private boolean isDeliveryPending() {
        // MMS is pending only in box 4; SMS is pending in boxes 4, 5 and 6.
        return isMmsType(type) && boxType == 4 ||
                isSmsType(type) && (boxType == 5 ||
                boxType == 4 ||
                boxType == 6);
    }

    private boolean isErrorState() {
        // MMS is in error when its flags are 10 or more; SMS is in error in box 5.
        return isMmsType(type) && mmsFlags >= 10 ||
                isSmsType(type) && boxType == 5;

    }

    public int getState(){
        return this.state;
    }

    public String getStatusText(){
        String statusText;
        // An error on a pending item rewrites state to 2, so getState returns 2 after this call.
        // For example, SMS in box 5 reads send failed. MMS in box 2 with state 5 is not pending
        // and reads sent, or delivered when readReport is set.
        if (isDeliveryPending()) {
            if (isErrorState()) {
                state = 2;
                statusText = context.getString(R.string.send_failed);
            } else {
                // On the MMS path, 6 is the value given to box 4, so such items read as sending.
                if (state == 3 || 6 == state) {
                    statusText = context.getString(R.string.sending);
                } else if (state == 7) {
                    statusText = context.getString(R.string.delivered);
                } else if (state == 1 || readReport) {
                    statusText = context.getString(R.string.delivered);
                } else {
                    statusText = context.getString(R.string.sent);
                }
            }
        } else if (state == 1 || readReport){
            statusText = context.getString(R.string.delivered);
        } else if (state == 3){
            statusText = context.getString(R.string.sending);
        } else if (state == 2){
            statusText = context.getString(R.string.send_failed);
        } else if(state == 7){
            statusText = context.getString(R.string.delivered);
        } else if (5 == state) {
            statusText = context.getString(R.string.sent);
        } else if(state == 4){
            // State 4 and any state not listed produce an empty label.
            statusText = "";
        } else if(state == 0){
            statusText = context.getString(R.string.sent);
        } else {
            statusText = "";
        }

        return statusText;
    }

    /**
     * Get the mms date resource id.
     */
    private int getDateFormatResId() {
        return 130 == msgType ?
                R.string.received_on_date : R.string.sent_on_date;
    }
}
