package com.evteria.walisms.ui.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.provider.ProviderContracts;
import com.evteria.walisms.ui.PreferenceStore;

import host.Host;
import host.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import unnamed.SmsSender;

/** Signature settings and per-recipient names for [WSMS], as the SMS sender applies them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignatureTest {

    private Application app;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        Host.contacts.addContact("Li Lei", "13800138000");
        Host.contacts.addContact("Han Meimei", "13900139000");
        StartApp.launch();
        app = RuntimeEnvironment.getApplication();
    }


    /** Sends one body to the numbers as the compose screens do; returns the outbox body per address. */
    private Map<String, String> send(String body, String... numbers) {
        long thread = Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(numbers)));
        assertTrue(new SmsSender(app, numbers, body, thread, 0).send());
        Map<String, String> out = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"address", "body"},
                "thread_id=?", new String[] {String.valueOf(thread)}, null)) {
            while (c.moveToNext()) out.put(c.getString(0), c.getString(1));
        }
        return out;
    }

    @Test
    public void signatureIsEditedAndAppendedToSentMessages() {
        SignatureSettingsActivity settings = Robolectric.buildActivity(SignatureSettingsActivity.class,
                new Intent(app, SignatureSettingsActivity.class)).setup().get();
        ListView list = StartApp.first(settings.getWindow().getDecorView(), ListView.class);
        shadowOf(list).performItemClick(0);
        assertTrue(PreferenceStore.getInstance(app).getBoolean("attach_signature", false));
        shadowOf(list).performItemClick(1);
        Intent edit = shadowOf(settings).getNextStartedActivity();
        assertEquals(SignatureEditDialog.class.getName(), edit.getComponent().getClassName());

        SignatureEditDialog dialog = Robolectric.buildActivity(SignatureEditDialog.class, edit).setup().get();
        StartApp.first(dialog.getWindow().getDecorView(), EditText.class).setText("-- Lucy");
        dialog.findViewById(150).performClick();
        dialog.findViewById(145).performClick();
        assertTrue(dialog.isFinishing());
        settings.finish();

        String sent = send("See you at eight", "13800138000").get("13800138000");
        assertEquals("See you at eight -- Lucy" + app.getString(cn.com.evteria.walisms.R.string.attach_walisms), sent);
        assertEquals(sent, shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getParts().get(0));
        // Service numbers get the text without the signature.
        assertEquals("See you at eight", send("See you at eight", "10086").get("10086"));
    }

    @Test
    public void personalNamesFillTheWsmsPlaceholder() {
        Intent intent = new Intent(app, PersonalManageActivity.class);
        intent.putStringArrayListExtra("cn.com.evteria.walisms.numbers",
                new ArrayList<>(Arrays.asList("13800138000", "13900139000", "13700137000")));
        PersonalManageActivity manage = Robolectric.buildActivity(PersonalManageActivity.class, intent).setup().get();
        StartApp.settle();
        assertTrue(StartApp.texts(manage.getWindow().getDecorView()).contains("Han Meimei<Han Meimei>"));

        ListView list = StartApp.first(manage.getWindow().getDecorView(), ListView.class);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (StartApp.texts(list.getAdapter().getView(i, null, list)).contains("Han Meimei<Han Meimei>")) row = i;
        }
        shadowOf(list).performItemClick(row);
        ShadowActivity.IntentForResult started = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(12289, started.requestCode);
        assertEquals("13900139000", started.intent.getStringExtra("cn.com.evteria.walisms.phone_number"));

        PersonalLabelEditDialog label = Robolectric.buildActivity(PersonalLabelEditDialog.class, started.intent)
                .setup().get();
        StartApp.first(label.getWindow().getDecorView(), EditText.class).setText("Meimei");
        label.findViewById(151).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(label).getResultCode());
        try (Cursor c = app.getContentResolver().query(ProviderContracts.PersonalLabelColumns.CONTENT_URI,
                new String[] {"name"}, "address=?", new String[] {"13900139000"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Meimei", c.getString(0));
        }
        shadowOf(manage).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(label).getResultIntent());
        StartApp.settle();
        assertTrue(StartApp.texts(list).contains("Han Meimei<Meimei>"));

        // The label wins over the contact name; a contact without label gets its name; none gets nothing.
        Map<String, String> sent = send("Dear [WSMS], happy new year", "13800138000", "13900139000", "13700137000");
        assertEquals("Dear Li Lei, happy new year", sent.get("13800138000"));
        assertEquals("Dear Meimei, happy new year", sent.get("13900139000"));
        assertEquals("Dear , happy new year", sent.get("13700137000"));
    }
}
