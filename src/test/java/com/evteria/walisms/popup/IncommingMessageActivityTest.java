package com.evteria.walisms.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cn.com.evteria.walisms.StartApp;

import com.evteria.walisms.ui.PreferenceStore;

import host.Host;
import host.StandInServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The popup for a newly received SMS: it shows the message and sends a reply typed into it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IncommingMessageActivityTest {

    private static final String NUMBER = "13800138000";
    private static final String EXTRA = "cn.com.evteria.walisms.IncommingMessageDialog.";
    private long messageId;
    private long threadId;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        long now = System.currentTimeMillis();
        Host.telephony.receiveSms("10086", "Your balance is 12.50", now - 7200000);
        Host.telephony.receiveSms("10086", "Your plan renews tomorrow", now - 3600000);
        Uri uri = Host.telephony.receiveSms(NUMBER, "Are you free tonight?", now - 1000);
        messageId = ContentUris.parseId(uri);
        try (Cursor c = Host.telephony.query(uri, new String[] {"thread_id"}, null, null, null)) {
            c.moveToFirst();
            threadId = c.getLong(0);
        }
    }

    private Activity open() {
        return open(threadId, messageId);
    }

    /** The intent SmsReceiverService starts the popup with for a received SMS. */
    private Activity open(long threadId, long messageId) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, IncommingMessageActivity.class);
        intent.setFlags(276824064);
        intent.putExtra(EXTRA + "name", "");
        intent.putExtra(EXTRA + "number", NUMBER);
        intent.putExtra(EXTRA + "contact_id", 0L);
        intent.putExtra(EXTRA + "body", "Are you free tonight?");
        intent.putExtra(EXTRA + "show_content", true);
        intent.putExtra(EXTRA + "date", System.currentTimeMillis() - 1000);
        intent.putExtra(EXTRA + "mms", false);
        intent.putExtra(EXTRA + "msg_id", messageId);
        intent.putExtra(EXTRA + "thread_id", threadId);
        intent.putExtra(EXTRA + "unread_count", 1);
        Activity activity = Robolectric.buildActivity(IncommingMessageActivity.class, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    @Test
    public void showsTheNewMessage() {
        Activity activity = open();
        List<String> texts = StartApp.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Are you free tonight?"));
        assertTrue(texts.toString(), texts.contains(NUMBER));
    }

    @Test
    public void replyIsSentToTheSenderAndFiledInTheirConversation() {
        Activity activity = open();
        ((EditText) activity.findViewById(0x4107)).setText("Yes, at eight");
        activity.findViewById(0x4106).performClick();
        assertTrue(StartApp.await(() -> {
            try (Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), null,
                    "body LIKE 'Yes, at eight%' AND type<>1", null, null)) {
                return c.getCount() == 1 && StartApp.lastSms().startsWith("Yes, at eight");
            }
        }));
        assertEquals(NUMBER, Shadows.shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getDestinationAddress());
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"),
                new String[] {"address", "thread_id"}, "body LIKE 'Yes, at eight%'", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(NUMBER, c.getString(0));
            assertEquals(threadId, c.getLong(1));
        }
        // The other unread messages stay in the popup; the reply box is emptied for them.
        StartApp.settle();
        assertEquals("", ((EditText) activity.findViewById(0x4107)).getText().toString());
    }

    @Test
    public void replyThatCannotBeSentIsKeptAndReported() {
        Activity activity = open(0L, messageId); // no conversation to file the reply in, so SmsSender refuses it
        ((EditText) activity.findViewById(0x4107)).setText("Yes, at eight");
        activity.findViewById(0x4106).performClick();
        StartApp.settle();
        assertEquals(activity.getString(cn.com.evteria.walisms.R.string.send_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Yes, at eight", ((EditText) activity.findViewById(0x4107)).getText().toString());
        assertTrue(activity.findViewById(0x4106).isEnabled());
    }

    @Test
    public void keyboardSendActionSendsTheReply() {
        EditText reply = open().findViewById(0x4107);
        reply.setText("On my way");
        reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(StartApp.await(() -> StartApp.lastSms().startsWith("On my way")));
    }

    @Test
    public void deleteRemovesTheShownMessageAndDismissMarksTheNextRead() {
        Activity activity = open();
        activity.findViewById(1028).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), null,
                "_id=" + messageId, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(!activity.isFinishing());

        activity.findViewById(1029).performClick();
        StartApp.settle();
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), null,
                "address='10086' AND read=0", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void dismissLooksUpAnUnknownStoredIdWithoutWaiting() {
        Activity activity = open(threadId, 0L);
        long start = System.currentTimeMillis();
        activity.findViewById(1029).performClick();
        assertTrue(System.currentTimeMillis() - start < 1000);
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), null,
                "_id=" + messageId + " AND read=1", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** The drawable resource the read-aloud toggle shows: 0x7f02014b play, 0x7f02014c stop. */
    private static int shown(View toggle) {
        return Shadows.shadowOf(toggle.getBackground()).getCreatedFromResId();
    }

    /** Runs the posted messages without letting time pass, until the toggle shows the icon. */
    private static boolean shows(View toggle, int drawable) throws InterruptedException {
        for (int i = 0; i < 200 && shown(toggle) != drawable; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return shown(toggle) == drawable;
    }

    @Test
    public void readAloudShowsStopWhileSpeakingAndPlayWhenDoneOrStopped() throws Exception {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putString("tts_switch", "true");
        Activity activity = open();
        View toggle = activity.findViewById(0x4109);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(0x7f02014b, shown(toggle));

        toggle.performClick();
        assertTrue(shows(toggle, 0x7f02014c));
        StartApp.settle(); // the player reads to the end
        assertEquals(0x7f02014b, shown(toggle));

        toggle.performClick();
        assertTrue(shows(toggle, 0x7f02014c));
        toggle.performClick();
        StartApp.settle();
        assertEquals(0x7f02014b, shown(toggle));
    }
}
