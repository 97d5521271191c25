package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * One incoming message as the popup and the notification show it: sender, contact, body, date,
 * ids and the unread count at the time it was read.
 */
public class MessageInfo {
    private final Context context;
    private final String phoneNumber;
    private String contactName;
    private final String body;
    private long contactId;
    private final long date;
    private final long messageId;
    private long threadId;
    private final int unreadCount;
    private final boolean mms;
    private String area;

    /**
     * A message just stored at uri. Its id comes from the uri, its thread from the stored row,
     * the contact from the contact cache and the unread count from the inbox.
     */
    public MessageInfo(Context context, String phoneNumber, String body, long date, Uri uri) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.body = body;
        this.date = date;
        this.messageId = ContentUris.parseId(uri);
        this.mms = false;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "thread_id" },
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.threadId = cursor.getLong(0);
            }
            cursor.close();
        }
        ContactInfo2 contact = ContactCache2.getInstance(context.getApplicationContext())
                .getOrFetch(phoneNumber);
        if (contact != null) {
            this.contactName = contact.name;
            this.contactId = contact.personId;
        }
        this.unreadCount = UnreadMessages.countUnread(context);
    }

    public MessageInfo(Context context, String phoneNumber, String contactName, String body,
            long contactId, long date, long messageId, long threadId, int unreadCount,
            boolean isMms) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
        this.body = body;
        this.contactId = contactId;
        this.date = date;
        this.messageId = messageId;
        this.threadId = threadId;
        this.unreadCount = unreadCount;
        this.mms = isMms;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** The contact's name, looked up in the contact cache when none was given. */
    public String getContactName() {
        if (contactName == null && phoneNumber != null) {
            ContactInfo2 contact = ContactCache2.getInstance(context.getApplicationContext())
                    .getOrFetch(phoneNumber);
            if (contact != null) {
                contactName = contact.name;
                if (contactId == 0L) {
                    contactId = contact.personId;
                }
            }
        }
        return contactName;
    }

    public String getBody() {
        return body;
    }

    public long getContactId() {
        return contactId;
    }

    public long getDate() {
        return date;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getThreadId() {
        return threadId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isMms() {
        return mms;
    }

    /**
     * A voice message: a text whose body carries a voice-clip link. It is played in the
     * conversation, not in the popup.
     */
    public boolean isAudio() {
        return !mms && AppUtils.extractVmUrl(body) != null;
    }

    /** The area of the sender's number, looked up once. */
    public String getArea() {
        if (area == null && phoneNumber != null) {
            ContactInfo2 info = AreaLookup.getInstance(context.getApplicationContext())
                    .findAreaInfo(phoneNumber, false);
            if (info != null) {
                area = info.area;
            }
        }
        return area;
    }

    public void markRead() {
        UnreadMessages.markRead(context, messageId, mms ? 1 : 0);
    }
}
