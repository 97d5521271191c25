package cn.com.evteria.walisms.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import unnamed.UnreadMessages;

/**
 * Static helpers that hand notification work to WaliSmsService: each starts the service with a
 * "method" extra and the extras that method reads. Also the status-widget broadcast and its icon.
 */
public class NotificationHelper {

    private static Intent serviceIntent(Context context, String method) {
        Intent intent = new Intent(context, WaliSmsService.class);
        intent.putExtra("method", method);
        return intent;
    }

    /** Starts WaliSmsService with only a method, e.g. "cancel_spam_notify" or "init_mms_stat". */
    public static void sendMethod(Context context, String method) {
        context.startService(serviceIntent(context, method));
    }

    /**
     * Brings the new-message notification up to date after messages were read or deleted: shown
     * again for the unread conversations there are, removed when none is left.
     */
    public static void startUnreadNotify(Context context) {
        if (UnreadMessages.collectUnreadConversations(context, 0L, null) > 0) {
            sendMethod(context, "boot_complete");
        } else {
            startCancelNotify(context);
        }
    }

    /** Removes the new-message notification. */
    public static void startCancelNotify(Context context) {
        sendMethod(context, "cancel_notify");
    }

    /**
     * The new-message notification ("notify" or "update_notify"): ticker, title and detail text,
     * the sender's number and the unread count. The thread and date of the message go along.
     */
    public static void sendNotify(Context context, String method, String tick, String detail,
            String title, String phoneNumber, long threadId, long date, int unreadCount) {
        Intent intent = serviceIntent(context, method);
        intent.putExtra("tick", tick);
        intent.putExtra("detail", detail);
        intent.putExtra("title", title);
        intent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
        intent.putExtra("cn.com.evteria.walisms.thread_id", threadId);
        intent.putExtra("cn.com.evteria.walisms.date", date);
        intent.putExtra("unread_count", unreadCount);
        context.startService(intent);
    }

    /**
     * The intercepted-message notification ("spam_notify"): how many were intercepted and the
     * newest one's sender, body, date and spam-log id.
     */
    public static void sendSmsReceived(Context context, String method, int count,
            String phoneNumber, String body, long date, long messageId) {
        Intent intent = serviceIntent(context, method);
        intent.putExtra("unread_count", count);
        intent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
        intent.putExtra("cn.com.evteria.walisms.sms_body", body);
        intent.putExtra("cn.com.evteria.walisms.date", date);
        intent.putExtra("cn.com.evteria.walisms.message_id", messageId);
        context.startService(intent);
    }

    /** Tells the status widget the unread count to draw. */
    public static void sendStatusChanged(Context context, int unreadCount) {
        Intent intent = new Intent("cn.com.evteria.walisms.appwidget.intent.action.STATUS_CHANGED");
        intent.putExtra("cn.com.evteria.walisms.appwidget.statuswidget.unread_count", unreadCount);
        context.sendBroadcast(intent);
    }

    /**
     * The status widget's icon: a rounded badge showing the unread count (99+ above 99), grey
     * when nothing is unread.
     */
    public static Bitmap createUnreadIcon(Context context, int unreadCount) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(unreadCount > 0 ? Color.rgb(0x2e, 0x8b, 0x3a) : Color.GRAY);
        float radius = 8 * density;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20 * density);
        paint.setFakeBoldText(true);
        String text = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, size / 2f, y, paint);
        return bitmap;
    }
}
