package cn.com.evteria.walisms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evteria.walisms.ui.secure.ConfirmLockPassword;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** The conversation screen: reply by SMS, draft kept on leaving, forward and delete of a message. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmsConversationActivityTest {

    private static final String NUMBER = "13800138000";
    private long threadId;
    private long messageId;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        Host.contacts.addContact("Li Lei", NUMBER);
        Uri uri = Host.telephony.receiveSms(NUMBER, "Dinner at seven?", System.currentTimeMillis() - 60000);
        messageId = ContentUris.parseId(uri);
        threadId = threadOf(uri);
    }

    static long threadOf(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {"thread_id"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The intent SmsActivity builds when a conversation of one message from this number in the list is tapped. */
    public static Intent conversationIntent(long threadId, String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsConversationActivity.class);
        intent.putExtra("cn.com.evteria.walisms.internal", true);
        intent.putExtra("cn.com.evteria.walisms..Thread_ID", threadId);
        intent.putExtra("cn.com.evteria.walisms.phone_number", number);
        intent.putExtra("cn.com.evteria.walisms.mode", 0);
        intent.putExtra("cn.com.evteria.walisms.count", 1);
        return intent;
    }

    private ActivityController<SmsConversationActivity> open() {
        ActivityController<SmsConversationActivity> controller =
                Robolectric.buildActivity(SmsConversationActivity.class, conversationIntent(threadId, NUMBER)).setup();
        StartApp.settle();
        return controller;
    }

    static Cursor sms(String where, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"),
                new String[] {"address", "body", "type", "thread_id"}, where, args, null);
    }

    @Test
    public void replyGoesToSmsManagerAndOutbox() {
        Activity activity = open().get();
        ((EditText) activity.findViewById(130)).setText("See you there");
        activity.findViewById(128).performClick();
        StartApp.await(() -> StartApp.lastSms().startsWith("See you there"));

        ShadowSmsManager.TextMultipartParams sent =
                Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals(NUMBER, sent.getDestinationAddress());
        assertTrue(String.join("", sent.getParts()).startsWith("See you there"));
        try (Cursor c = sms("body LIKE ? AND type=4", "See you there%")) {
            assertTrue(c.moveToFirst());
            assertEquals(NUMBER, c.getString(0));
            assertEquals(threadId, c.getLong(3));
        }
        assertEquals("", ((EditText) activity.findViewById(130)).getText().toString());
        activity.finish(); // nothing is left to keep as a draft
        StartApp.settle();
        try (Cursor c = sms("type=3")) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void anotherAppOpeningTheConversationMeetsTheLockWhateverItsExtrasSay() {
        StartJobsTest.markStartedBefore(1);
        Intent outside = conversationIntent(threadId, NUMBER)
                .setClassName(RuntimeEnvironment.getApplication(), "cn.com.evteria.walisms.SmsConversationEntry");
        Activity activity = Robolectric.buildActivity(SmsConversationActivity.class, outside).setup().get();
        assertEquals(ConfirmLockPassword.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void messageArrivingWhileOpenIsShown() {
        Activity activity = open().get();
        Host.telephony.receiveSms(NUMBER, "Running late", System.currentTimeMillis());
        StartApp.settle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        assertTrue(StartApp.texts(root).contains("Running late"));
    }

    @Test
    public void draftIsSavedOnLeavingAndRestoredOnReopen() {
        ActivityController<SmsConversationActivity> first = open();
        ((EditText) first.get().findViewById(130)).setText("half written");
        first.get().finish();
        first.pause().stop().destroy();
        StartApp.settle();
        try (Cursor c = sms("type=3 AND thread_id=" + threadId)) {
            assertTrue(c.moveToFirst());
            assertEquals("half written", c.getString(1));
        }

        // Drafts are no bubbles, nor is an MMS draft that an earlier attachment left.
        android.content.ContentValues mms = new android.content.ContentValues();
        mms.put("thread_id", threadId);
        mms.put("sub", "photo draft");
        Host.telephony.insert(Uri.parse("content://mms/drafts"), mms);
        Activity again = open().get();
        assertEquals("half written", ((EditText) again.findViewById(130)).getText().toString());
        List<String> bubbles = StartApp.texts(StartApp.first(messageView(again).getRootView(), ListView.class));
        assertTrue(bubbles.contains("Dinner at seven?"));
        assertFalse(bubbles.toString(), bubbles.stream().anyMatch(t -> t.contains("draft") || t.contains("half written")));
    }

    @Test
    public void pictureSentFromTheConversationLeavesNoMmsDraft() throws Exception {
        SmsConversationActivity activity = open().get();
        ((EditText) activity.findViewById(130)).setText("Look at this");
        ComposeMessageActivityTest.attachPicture(activity);
        activity.findViewById(128).performClick();
        assertTrue(StartApp.await(() -> SmsActivityJobsTest.count(Uri.parse("content://mms/sent"), null) == 1));
        activity.finish();
        StartApp.settle();
        assertEquals(0, SmsActivityJobsTest.count(Uri.parse("content://mms/drafts"), null));
    }

    private View messageView(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        View view = activity.getWindow().getDecorView().findViewById(64768);
        assertNotNull("no message row on screen", view);
        return view;
    }

    /** Long-presses the message and picks the context menu entry with the given label. */
    private void pick(Activity activity, int label) {
        assertTrue(messageView(activity).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String text = activity.getString(label);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                StartApp.settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    @Test
    public void forwardOpensComposeWithTheBody() {
        Activity activity = open().get();
        pick(activity, 2131361903);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("cn.com.evteria.walisms.forward", false));
        assertEquals("Dinner at seven?", next.getStringExtra("cn.com.evteria.walisms.sms_body"));
    }

    @Test
    public void deleteRemovesTheMessage() {
        Activity activity = open().get();
        pick(activity, 2131361906);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        try (Cursor c = sms("_id=" + messageId)) {
            assertEquals(0, c.getCount());
        }
    }
}
