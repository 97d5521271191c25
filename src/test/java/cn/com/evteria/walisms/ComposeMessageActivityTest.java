package cn.com.evteria.walisms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;

import cn.com.evteria.walisms.provider.ProviderContracts;

import com.evteria.walisms.control.RecipientsEditor;
import com.iflytek.ui.RecognizerDialog;

import host.Host;
import host.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import unnamed.AttachmentCallback;
import unnamed.PduParser;
import unnamed.SettingsWrapper;

/** The new-message screen: a typed recipient and body go out as SMS, with a picture as MMS. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ComposeMessageActivityTest {

    private static final String NUMBER = "13900139000";

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        StandInServer.clearReceived();
        Host.contacts.addContact("Han Meimei", NUMBER);
    }

    /** The compose screen as SmsActivity's compose action starts it, with recipient and text typed. */
    private ComposeMessageActivity compose(String body) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeMessageActivity.class);
        intent.putExtra("cn.com.evteria.walisms.internal", true);
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        StartApp.settle();
        find(activity.getWindow().getDecorView(), RecipientsEditor.class).setText(NUMBER);
        ((EditText) activity.findViewById(130)).setText(body);
        return activity;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void typedMessageIsSentAsSmsAndItsConversationOpens() {
        Activity activity = compose("Hello there");
        activity.findViewById(128).performClick();
        StartApp.await(() -> StartApp.lastSms().startsWith("Hello there"));

        ShadowSmsManager.TextMultipartParams sent =
                Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals(NUMBER, sent.getDestinationAddress());
        assertTrue(String.join("", sent.getParts()).startsWith("Hello there"));
        try (Cursor c = SmsConversationActivityTest.sms("address=? AND type=4", NUMBER)) {
            assertEquals(1, c.getCount());
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsConversationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardSendActionSendsTheMessage() {
        ComposeMessageActivity activity = compose("Sent from the keyboard");
        ((EditText) activity.findViewById(130)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(StartApp.await(() -> StartApp.lastSms().startsWith("Sent from the keyboard")));
    }

    @Test
    public void groupSendAsksFirstUnlessToldNotTo() {
        for (int round = 0; round < 2; round++) {
            Activity activity = compose("Party at eight");
            find(activity.getWindow().getDecorView(), RecipientsEditor.class).setText(NUMBER + ", 13700137000");
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            activity.findViewById(128).performClick();
            StartApp.settle();
            if (round == 0) {
                AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(notice != before && notice.isShowing());
                find(notice.getWindow().getDecorView(), android.widget.CheckBox.class).setChecked(true);
                notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                StartApp.settle();
            } else {
                assertTrue(ShadowDialog.getLatestDialog() == before); // no notice the second time
            }
            try (Cursor c = SmsConversationActivityTest.sms("type=4 AND body LIKE 'Party at eight%'")) {
                assertEquals(2 * (round + 1), c.getCount());
            }
        }
        // Each group send is kept for the contact picker's SMS groups tab, in the form it reads.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ProviderContracts.LogSmsColumns.CONTENT_URI, new String[] {"numbers", "contacts", "body"}, null, null, null)) {
            assertEquals(2, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(NUMBER + "#13700137000", c.getString(0));
            assertEquals("Han Meimei#13700137000", c.getString(1));
            assertTrue(c.getString(2).startsWith("Party at eight"));
        }
    }

    /** Speaks into the compose screen's dictation (attachment menu, "audio to text"); null is silence. */
    private static void dictate(ComposeMessageActivity activity, String spoken) {
        RecognizerDialog.spoken = spoken;
        tapAttachmentMenu(activity, 9); // the audio-to-text entry
        StartApp.settle();
    }

    /** Opens the input bar's attachment menu and taps the entry this far from the first one shown. */
    static void tapAttachmentMenu(Activity activity, int entry) {
        activity.findViewById(129).performClick();
        Gallery menu = find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), Gallery.class);
        menu.performItemClick(null, Integer.MAX_VALUE / 2 + entry, 0);
    }

    /** Picks a one-pixel PNG through the menu's gallery entry, as the gallery returns it; gives the picker's intent. */
    static Intent attachPicture(Activity activity) throws java.io.IOException {
        tapAttachmentMenu(activity, 3); // the gallery entry
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        File png = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(android.util.Base64.decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0));
        }
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        StartApp.settle();
        return picker;
    }

    @Test
    public void dictationInsertsWhatWasSpokenAtTheCaret() {
        ComposeMessageActivity activity = compose("See you soon");
        EditText input = activity.findViewById(130);
        input.setSelection(8);
        dictate(activity, "at eight ");
        assertEquals("See you at eight soon", input.getText().toString());
        dictate(activity, null); // nothing was said: the session ends with its error and inserts nothing
        assertEquals("See you at eight soon", input.getText().toString());
    }

    @Test
    public void backWithTextAsksAndKeepsTheTextAsDraft() {
        Activity activity = compose("Not finished yet");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(activity.isFinishing());
        try (Cursor c = SmsConversationActivityTest.sms("type=3 AND address=?", NUMBER)) {
            assertTrue(c.moveToFirst());
            assertEquals("Not finished yet", c.getString(1));
        }
    }

    @Test
    public void pictureMakesAnMmsThatIsPostedToTheMmscAndFiledAsSent() throws Exception {
        ComposeMessageActivity activity = compose("Look at this");
        assertEquals(Intent.ACTION_GET_CONTENT, attachPicture(activity).getAction());
        activity.findViewById(128).performClick();
        StartApp.settle();

        List<StandInServer.Received> posts = StandInServer.received("mmsc.example", "/mms");
        assertEquals(1, posts.size());
        SettingsWrapper req = new PduParser(posts.get(0).body).parse();
        assertTrue(req instanceof AttachmentCallback);
        assertEquals(NUMBER + "/TYPE=PLMN", ((AttachmentCallback) req).getTo()[0].getString());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://mms/sent"),
                new String[] {"_id", "m_id", "sub"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Look at this", c.getString(2));
            assertTrue(c.getString(1).startsWith("mid-"));
            try (Cursor parts = RuntimeEnvironment.getApplication().getContentResolver().query(
                    Uri.parse("content://mms/" + c.getLong(0) + "/part"), new String[] {"ct"}, "ct=?",
                    new String[] {"image/png"}, null)) {
                assertEquals(1, parts.getCount());
            }
            try (Cursor parts = RuntimeEnvironment.getApplication().getContentResolver().query(
                    Uri.parse("content://mms/" + c.getLong(0) + "/part"), new String[] {"text"}, "ct=?",
                    new String[] {"text/plain"}, null)) {
                assertTrue(parts.moveToFirst()); // the typed text is the message's text part
                assertEquals("Look at this", parts.getString(0));
            }
        }
    }
}
