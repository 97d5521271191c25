package com.evteria.walisms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.service.SmsReceiveTest;

import host.Host;
import host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import unnamed.AttachmentCallback;
import unnamed.ContactInfo;
import unnamed.DataBlock;
import unnamed.FileRegistry;
import unnamed.PduWriter;
import unnamed.Resource;
import unnamed.SettingsWrapper;
import unnamed.ThreadRangeChecker;

/**
 * MMS download when the MMSC does not have the message yet and the user's retry; an MMS send
 * (ThreadRangeChecker hands the outbox message over) and its delivery report.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TransactionServiceTest {

    private static final String LOCATION = "http://mmsc.example/m/late";
    private Application app;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        StandInServer.clearReceived();
        app = RuntimeEnvironment.getApplication();
        StartApp.settle();
    }

    private Cursor inbox() {
        return app.getContentResolver().query(Uri.parse("content://mms/inbox"),
                new String[] {"_id", "m_type", "st"}, null, null, null);
    }

    private void settleUntilFetched(int requests) {
        for (int i = 0; i < 10 && StandInServer.received("mmsc.example", "/m/late").size() < requests; i++) {
            StartApp.settle();
        }
        StartApp.settle();
    }

    @Test
    public void failedDownloadIsMarkedAndTheManualRetryFetchesIt() throws Exception {
        app.sendOrderedBroadcast(SmsReceiveTest.mmsPush(app, LOCATION), null);
        settleUntilFetched(1);
        long id;
        try (Cursor c = inbox()) {
            assertTrue(c.moveToFirst());
            assertEquals(130, c.getInt(1)); // the notification stays
            assertEquals(DownloadTracker.STATE_TRANSIENT_FAILURE, c.getInt(2));
            id = c.getLong(0);
        }

        StandInServer.offerMms(LOCATION, SmsReceiveTest.retrieveConf(app, "Sorry I am late"));
        // What a tap on the notification's row starts (ConversationAdapter.onClick).
        Intent retry = new Intent(app, TransactionService.class);
        retry.putExtra("uri", "content://mms/" + id);
        retry.putExtra("type", 1);
        app.startService(retry);
        settleUntilFetched(4);
        try (Cursor c = inbox()) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals(132, c.getInt(1));
        }
    }

    @Test
    public void sentMmsIsPostedFiledAsSentAndItsDeliveryReportJoinsItsThread() throws Exception {
        AttachmentCallback request = new AttachmentCallback();
        request.addRecipients(new DataBlock[] {new DataBlock("13800138000")});
        request.setLabel(new DataBlock("Hi"));
        Resource text = new Resource();
        text.setContentType("text/plain".getBytes());
        text.setData("See you".getBytes());
        FileRegistry body = new FileRegistry();
        body.add(text);
        request.setTarget(body);
        Uri draft = ContactInfo.getInstance(app).persist(request, Uri.parse("content://mms/drafts"));
        long thread = Telephony.Threads.getOrCreateThreadId(app, "13800138000");
        assertTrue(new ThreadRangeChecker(app, draft, 0).test(thread));
        StartApp.settle();

        assertEquals(1, StandInServer.received("mmsc.example", "/mms").size());
        String messageId;
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mms/sent"),
                new String[] {"m_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            messageId = c.getString(0);
        }
        SettingsWrapper report = new SettingsWrapper();
        report.setRetryCount(134); // M-Delivery.ind
        report.getStore().setByteValue(messageId.getBytes(), 0x8B);
        report.getStore().appendDataBlock(new DataBlock("13800138000/TYPE=PLMN"), 0x97);
        report.getStore().setLong(System.currentTimeMillis() / 1000L, 0x85);
        report.getStore().setInt(0x81, 0x95); // retrieved
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", new PduWriter(app).compose(report));
        app.sendOrderedBroadcast(push, null);
        for (int i = 0; i < 5; i++) {
            StartApp.settle();
        }
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mms"), new String[] {"thread_id"},
                "m_type=134", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(thread, c.getLong(0));
        }
    }
}
