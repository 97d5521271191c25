package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Messaging-provider helpers: the thread id of a recipient set, unread messages, mark read and
 * delete. The provider URIs android.provider.Telephony names are used from there; the two it does
 * not name are here.
 */
public class UnreadMessages {

    /** The conversation list as thread rows (recipient_ids, snippet, message_count ...). */
    public static final Uri CONVERSATIONS_URI = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();

    /** WAP push messages that some providers keep in a table of their own. */
    public static final Uri WPM_CONTENT_URI = Uri.parse("content://wappush");

    /** Message type code of the helpers below: 0 is SMS, 1 is MMS. */
    private static final int TYPE_MMS = 1;

    private static final String[] SMS_COLUMNS = { "_id", "thread_id", "address", "body", "date" };
    private static final String[] MMS_COLUMNS = { "_id", "thread_id", "sub", "date" };

    /**
     * Returns the id of the thread of exactly these recipients, creating the thread when there is
     * none.
     */
    public static long getThreadId(Context context, String[] recipients) {
        return Telephony.Threads.getOrCreateThreadId(context,
                new HashSet<String>(Arrays.asList(recipients)));
    }

    private static Uri messageUri(long id, boolean isMms) {
        return ContentUris.withAppendedId(isMms ? Telephony.Mms.CONTENT_URI
                : Telephony.Sms.CONTENT_URI, id);
    }

    /** Marks one SMS (type 0) or MMS (type 1) read. Returns the number of rows changed. */
    public static int markRead(Context context, long id, int type) {
        ContentValues values = new ContentValues(2);
        values.put("read", Integer.valueOf(1));
        values.put("seen", Integer.valueOf(1));
        return context.getContentResolver().update(messageUri(id, type == TYPE_MMS), values,
                null, null);
    }

    /** Deletes one SMS or MMS. Returns the number of rows deleted. */
    public static int delete(Context context, long id, boolean isMms) {
        return context.getContentResolver().delete(messageUri(id, isMms), null, null);
    }

    /**
     * Returns the id of the newest message of the thread with this body (the subject for MMS)
     * dated at or after since, or 0 when there is none.
     */
    public static long findMessageId(Context context, long threadId, long since, String body,
            int type) {
        boolean isMms = type == TYPE_MMS;
        Uri uri = isMms ? Telephony.Mms.CONTENT_URI : Telephony.Sms.CONTENT_URI;
        String selection = "thread_id=? AND " + (isMms ? "sub" : "body") + "=? AND date>=?";
        String[] args = { String.valueOf(threadId), body, String.valueOf(since) };
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" },
                selection, args, "date DESC");
        long id = 0L;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /** Counts the unread messages of the inbox, SMS and MMS together. */
    static int countUnread(Context context) {
        int count = 0;
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] { "_id" }, "read=0", null, null);
        if (cursor != null) {
            count += cursor.getCount();
            cursor.close();
        }
        cursor = context.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI,
                new String[] { "_id" }, "read=0", null, null);
        if (cursor != null) {
            count += cursor.getCount();
            cursor.close();
        }
        return count;
    }

    private static MessageInfo smsInfo(Context context, Cursor c, int unread) {
        return new MessageInfo(context, c.getString(2), null, c.getString(3), 0L, c.getLong(4),
                c.getLong(0), c.getLong(1), unread, false);
    }

    private static MessageInfo mmsInfo(Context context, Cursor c, int unread) {
        // MMS dates are stored in seconds.
        return new MessageInfo(context, MmsAddressUtils.getFrom(context, c.getLong(0)), null,
                c.getString(2), 0L, c.getLong(3) * 1000L, c.getLong(0), c.getLong(1), unread, true);
    }

    /**
     * Returns the newest unread inbox message, SMS or MMS, of a thread other than threadId (0
     * excludes nothing), or null when nothing is unread.
     */
    public static MessageInfo getLatestUnreadFromOtherThread(Context context, long threadId) {
        int unread = countUnread(context);
        String selection = "read=0 AND thread_id<>?";
        String[] args = { String.valueOf(threadId) };
        MessageInfo sms = null;
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                SMS_COLUMNS, selection, args, "date DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sms = smsInfo(context, cursor, unread);
            }
            cursor.close();
        }
        MessageInfo mms = null;
        cursor = context.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI,
                MMS_COLUMNS, selection, args, "date DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mms = mmsInfo(context, cursor, unread);
            }
            cursor.close();
        }
        if (sms == null) {
            return mms;
        }
        if (mms == null || sms.getDate() >= mms.getDate()) {
            return sms;
        }
        return mms;
    }

    /** Returns the newest unread inbox message, or null when nothing is unread. */
    public static MessageInfo getLatestUnread(Context context) {
        return getLatestUnreadFromOtherThread(context, 0L);
    }

    /**
     * Returns every unread inbox message, SMS and MMS, except the one with this id and type,
     * oldest first.
     */
    public static ArrayList<MessageInfo> getUnreadMessages(Context context, long messageId,
            boolean isMms) {
        int unread = countUnread(context);
        ArrayList<MessageInfo> list = new ArrayList<MessageInfo>();
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                SMS_COLUMNS, "read=0", null, "date ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isMms || cursor.getLong(0) != messageId) {
                    list.add(smsInfo(context, cursor, unread));
                }
            }
            cursor.close();
        }
        cursor = context.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI,
                MMS_COLUMNS, "read=0", null, "date ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!isMms || cursor.getLong(0) != messageId) {
                    list.add(mmsInfo(context, cursor, unread));
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Counts the conversations holding unread messages. threadIds, when not null, receives the id
     * of each; a thread equal to excludeThreadId (0 excludes none) is left out.
     */
    public static int collectUnreadConversations(Context context, long excludeThreadId,
            ArrayList<Long> threadIds) {
        Cursor cursor = context.getContentResolver().query(CONVERSATIONS_URI,
                new String[] { "_id" }, "read=0", null, null);
        int count = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (id == excludeThreadId) {
                    continue;
                }
                count++;
                if (threadIds != null) {
                    threadIds.add(Long.valueOf(id));
                }
            }
            cursor.close();
        }
        return count;
    }
}
