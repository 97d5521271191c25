package cn.com.evteria.walisms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import cn.com.evteria.walisms.StartApp;

import host.Host;
import host.StandInServer;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import unnamed.DataBlock;
import unnamed.DataMessage;
import unnamed.FileRegistry;
import unnamed.MmsPdu;
import unnamed.PduWriter;
import unnamed.Resource;
import unnamed.SmsSender;

/**
 * What the radio hands the app: an incoming SMS, the sent and delivery results of an outgoing one,
 * and an MMS notification push whose message is then fetched from the MMSC.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmsReceiveTest {

    private static final String NUMBER = "13800138000";
    private Application app;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        StandInServer.clearReceived();
        Host.contacts.addContact("Li Lei", NUMBER);
        app = RuntimeEnvironment.getApplication();
        StartApp.settle();
    }

    private Cursor query(String uri, String where, String... args) {
        return app.getContentResolver().query(Uri.parse(uri), null, where, args, null);
    }

    private int notifications() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    @Test
    public void receivedSmsIsStoredUnreadAndNotified() {
        app.sendOrderedBroadcast(Host.smsReceived(NUMBER, "Dinner at seven?"), null);
        StartApp.settle();

        try (Cursor c = query("content://sms/inbox", "address=?", NUMBER)) {
            assertTrue(c.moveToFirst());
            assertEquals("Dinner at seven?", c.getString(c.getColumnIndexOrThrow("body")));
        }
        Intent popup = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.evteria.walisms.popup.IncommingMessageActivity", popup.getComponent().getClassName());
        assertEquals("Dinner at seven?", popup.getStringExtra("cn.com.evteria.walisms.IncommingMessageDialog.body"));
        assertEquals(1, notifications());
    }

    @Test
    public void replaceTypeMessageOverwritesTheEarlierOne() {
        for (String body : new String[] {"Balance 10", "Balance 8"}) {
            Intent received = Host.smsReceived(NUMBER, body);
            byte[] pdu = (byte[]) ((Object[]) received.getSerializableExtra("pdus"))[0];
            pdu[4 + (NUMBER.length() + 1) / 2] = 0x41; // TP-PID: replace short message type 1
            app.sendOrderedBroadcast(received, null);
            StartApp.settle();
        }
        try (Cursor c = query("content://sms/inbox", "address=?", NUMBER)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Balance 8", c.getString(c.getColumnIndexOrThrow("body")));
        }
    }

    /** Sends through the app's SmsSender and returns the PendingIntents it handed to SmsManager. */
    private ShadowSmsManager.TextMultipartParams send(String body) {
        new SmsSender(app, new String[] {NUMBER}, body,
                android.provider.Telephony.Threads.getOrCreateThreadId(app, NUMBER), 0).send();
        return Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private int typeOf(String body) {
        try (Cursor c = query("content://sms", "body=?", body)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndexOrThrow("type"));
        }
    }

    @Test
    public void sentResultMarksTheRowSentOrFailed() throws Exception {
        ShadowSmsManager.TextMultipartParams ok = send("first");
        assertEquals(4, typeOf("first"));
        ok.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        StartApp.settle();
        assertEquals(2, typeOf("first"));

        ShadowSmsManager.TextMultipartParams failed = send("second");
        failed.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        StartApp.settle();
        assertEquals(5, typeOf("second"));
        assertEquals(2, typeOf("first"));
    }

    @Test
    public void twoSentResultsQueuedTogetherEachMarkTheirOwnRow() throws Exception {
        send("warm-up").getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        StartApp.settle(); // the receiver service now runs on its own looper
        android.os.Looper worker = null;
        for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
            if ("WaliSmsReceiverService".equals(looper.getThread().getName())) {
                worker = looper;
            }
        }
        ShadowSmsManager.TextMultipartParams ok = send("third");
        ShadowSmsManager.TextMultipartParams failed = send("fourth");
        Shadows.shadowOf(worker).pause(); // both results arrive before the first is handled
        ok.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        failed.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        ShadowLooper.idleMainLooper();
        StartApp.runStartedServices();
        Shadows.shadowOf(worker).unPause();
        StartApp.settle();
        assertEquals(2, typeOf("third"));
        assertEquals(5, typeOf("fourth"));
    }

    /** A GSM SMS-STATUS-REPORT PDU for the recipient with the given TP-Status. */
    private static byte[] statusReport(int status) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x06); // SMS-STATUS-REPORT
        pdu.write(0x01); // message reference
        pdu.write(NUMBER.length());
        pdu.write(0x81);
        for (int i = 0; i < NUMBER.length(); i += 2) {
            int high = i + 1 < NUMBER.length() ? NUMBER.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (NUMBER.charAt(i) - '0'));
        }
        byte[] stamp = {0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length); // service centre time stamp
        pdu.write(stamp, 0, stamp.length); // discharge time
        pdu.write(status);
        return pdu.toByteArray();
    }

    @Test
    public void deliveryReportStoresTheStatus() throws Exception {
        ShadowSmsManager.TextMultipartParams sent = send("delivered?");
        PendingIntent delivery = sent.getDeliveryIntents().get(0);
        delivery.send(app, Activity.RESULT_OK,
                new Intent().putExtra("pdu", statusReport(0x00)).putExtra("format", "3gpp"));
        StartApp.settle();
        try (Cursor c = query("content://sms", "body=?", "delivered?")) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("status")));
        }
    }

    /** An M-Retrieve.conf from NUMBER with one text part, as the MMSC serves it. */
    public static byte[] retrieveConf(Context context, String text) throws Exception {
        MmsPdu message = new MmsPdu();
        message.setProfile(new DataBlock(NUMBER + "/TYPE=PLMN"));
        message.getStore().setByteValue("mid-from-mmsc".getBytes(), 0x8B);
        message.setStamp(System.currentTimeMillis() / 1000L);
        message.getStore().setByteValue("application/vnd.wap.multipart.mixed".getBytes(), 0x84);
        Resource part = new Resource();
        part.setContentType("text/plain".getBytes());
        part.setCharset(106);
        part.setPath("text_0.txt".getBytes());
        part.setData(text.getBytes("UTF-8"));
        FileRegistry body = new FileRegistry();
        body.add(part);
        message.setTarget(body);
        return new PduWriter(context).compose(message);
    }

    /** The WAP push the radio delivers for an M-Notification.ind of a message at location. */
    public static Intent mmsPush(Context context, String location) throws Exception {
        DataMessage notification = new DataMessage();
        notification.getStore().setByteValue("T0001".getBytes(), 0x98);
        notification.getStore().setByteValue(location.getBytes(), 0x83);
        notification.setProfile(new DataBlock(NUMBER + "/TYPE=PLMN"));
        notification.getStore().setLong(2048L, 0x8E);
        notification.getStore().setLong(System.currentTimeMillis() / 1000L + 86400L, 0x88);
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", new PduWriter(context).compose(notification));
        return push;
    }

    @Test
    public void mmsPushIsDownloadedFromTheMmscIntoTheInbox() throws Exception {
        StandInServer.offerMms("http://mmsc.example/m/1", retrieveConf(app, "Photo from the trip"));
        app.sendOrderedBroadcast(mmsPush(app, "http://mmsc.example/m/1"), null);
        for (int i = 0; i < 10 && StandInServer.received("mmsc.example", "/m/1").isEmpty(); i++) {
            StartApp.settle(); // the push is parsed and the message fetched on worker threads
        }
        StartApp.settle();

        assertEquals(1, StandInServer.received("mmsc.example", "/m/1").size());
        try (Cursor c = query("content://mms/inbox", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount()); // the notification gave way to the message
            assertEquals(132, c.getInt(c.getColumnIndexOrThrow("m_type")));
            try (Cursor parts = query("content://mms/" + c.getLong(c.getColumnIndexOrThrow("_id")) + "/part",
                    "ct='text/plain'")) {
                assertTrue(parts.moveToFirst());
                assertEquals("Photo from the trip", parts.getString(parts.getColumnIndexOrThrow("text")));
            }
        }
        app.sendOrderedBroadcast(mmsPush(app, "http://mmsc.example/m/1"), null); // sent again
        StartApp.settle();
        try (Cursor c = query("content://mms", null)) {
            assertEquals(1, c.getCount()); // ... is not stored twice
        }
        boolean announced = false;
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            announced |= "cn.com.evteria.walisms.mms_insert_complete".equals(i.getAction());
        }
        assertTrue(announced);
        assertFalse(notifications() == 0);
    }
}
