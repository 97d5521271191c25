/*
 * Holds the state of one outgoing SMS: a copy of its text parts, the recipient, thread id,
 * creation time, platform level and whether reply-path columns apply, with setters for status,
 * sender and text. Two static helpers work on the SMS provider directly, one inserting a message
 * into the outbox and the other rewriting a message's type and read flag.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class SmsOperation {
  private static final String[] REPLY_COLUMNS = {"reply_path_present", "service_center"};
  protected final String[] parts;
  protected final int partCount;
  protected final Context context;
  protected final long threadId;
  protected final String subject;
  protected int version;
  protected boolean replyPathPresent = true;
  protected long timestamp;
  protected String sender;
  protected String address;
  protected String text;
  protected int status = 0;

  public SmsOperation(Context appContext, String[] messageParts, String recipient, long thread, int requestedVersion) {
    context = appContext;
    address = recipient;
    // A null array gives zero parts and a null parts field. Otherwise the array is copied, so
    // later changes to the caller's array do not reach this object.
    if (messageParts == null) {
      partCount = 0;
      parts = null;
    } else {
      partCount = messageParts.length;
      parts = new String[partCount];
      System.arraycopy(messageParts, 0, parts, 0, partCount);
    }

    timestamp = System.currentTimeMillis();
    threadId = thread;
    subject = null;
    // A requested version of zero or less falls back to SdkVersion.getLevel().
    if (requestedVersion > 0) {
      version = requestedVersion;
    } else {
      version = SdkVersion.getLevel();
    }
    // Reply-path handling is on only above level 4, and only when the device is not Huawei, not
    // MIUI and not in compatibility mode.
    if ((version > 4) && (!DeviceInfo.isHuawei()) && (!DeviceInfo.isMiui()) && (!DeviceUtils.isCompatibilityMode(appContext))) {
      replyPathPresent = true;
    } else {
      replyPathPresent = false;
    }
  }

  public static Uri insertOutbox(ContentResolver resolver, String recipient, String body, String messageSubject, Long date, boolean deliveryReport, long thread) {
    return ThreadUtils.Sms.addMessage(resolver, Uri.parse("content://sms/outbox"), recipient, body, messageSubject, date, true, deliveryReport, thread);
  }

  /**
   * Types 1 and 3 write only the type, 2 and 4 also mark the message read, and 5 and 6 mark it
   * unread. Types 0 and 7, any other value, and a null URI return false without updating. The
   * result is true only when exactly one row changed, and a provider exception counts as zero
   * rows.
   */
  public static boolean updateType(Context paramContext, Uri paramUri, int paramType) {
    boolean bool = false;
    if (paramUri != null) {
      boolean read = false;
      boolean failed = false;
      switch (paramType) {
        case 1:
        case 3:
          read = false;
          failed = false;
          break;
        case 2:
        case 4:
          read = true;
          failed = false;
          break;
        case 5:
        case 6:
          read = false;
          failed = true;
          break;
        case 0:
        case 7:
        default:
          return bool;
      }
      ContentValues localContentValues = new ContentValues(2);
      localContentValues.put("type", Integer.valueOf(paramType));
      if (failed)
        localContentValues.put("read", Integer.valueOf(0));
      else if (read) {
        localContentValues.put("read", Integer.valueOf(1));
      }
      int i = 0;
      try {
        i = paramContext.getContentResolver().update(paramUri, localContentValues, null, null);
      } catch (Exception localException) {
        i = 0;
      }
      bool = 1 == i ? true:false;

    }
    return bool;
  }


  public void setStatus(int paramInt) {
    status = paramInt;
  }

  public void setSender(String paramString) {
    sender = paramString;
  }


  public void setText(String paramString) {
    text = paramString;
  }
}
