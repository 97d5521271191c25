package com.evteria.walisms.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.evteria.walisms.SmsConversationActivity;
import cn.com.evteria.walisms.StartApp;

import host.Host;
import host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

/** Search over conversations by contact name or number, and over message bodies. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchActivityTest {

    private static final String NUMBER = "13800138000";
    private long threadId;
    private long dinnerId;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        long now = System.currentTimeMillis();
        Host.contacts.addContact("Li Lei", NUMBER);
        Uri dinner = Host.telephony.receiveSms(NUMBER, "Dinner at seven?", now - 3600000);
        dinnerId = ContentUris.parseId(dinner);
        Host.telephony.receiveSms("10086", "Your balance is 12.50", now - 60000);
        try (Cursor c = Host.telephony.query(dinner, new String[] {"thread_id"}, null, null, null)) {
            c.moveToFirst();
            threadId = c.getLong(0);
        }
    }

    /** Opens search as the main list's search menu does (method 0 = name, 1 = body) and searches the text. */
    private static Activity search(int method, String text) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SearchActivity.class);
        intent.putExtra("cn.com.evteria.walisms.open_secure", false);
        intent.putExtra("cn.com.evteria.walisms.method", method);
        Activity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        StartApp.settle();
        StartApp.first(activity.getWindow().getDecorView(), EditText.class).setText(text);
        activity.findViewById(148).performClick();
        StartApp.settle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return StartApp.first(activity.getWindow().getDecorView(), ListView.class);
    }

    @Test
    public void nameSearchFindsTheContactsConversationAndOpensIt() {
        StartApp.launch(); // the main list loads the contacts' names that the search looks up
        Activity activity = search(0, "Li Lei");
        ListView list = list(activity);
        assertTrue(StartApp.await(() -> list.getAdapter().getCount() == 1));
        StartApp.tapRow(list, 0);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(threadId, next.getLongExtra("cn.com.evteria.walisms..Thread_ID", 0));
        assertEquals(NUMBER, next.getStringExtra("cn.com.evteria.walisms.phone_number"));
        // Opened from outside the app (no "internal" extra), search reports the open to the server.
        assertTrue(StartApp.await(() -> !StandInServer.received("reports.example", "/bizcontrol").isEmpty()));
    }

    @Test
    public void numberSearchMatchesOnlyThatNumbersConversation() {
        Activity activity = search(0, "10086");
        ListView list = list(activity);
        assertTrue(StartApp.await(() -> list.getAdapter().getCount() == 1));
        StartApp.row(list, 0);
        assertTrue(StartApp.texts(activity.getWindow().getDecorView()).contains("Your balance is 12.50"));
        assertFalse(StartApp.texts(activity.getWindow().getDecorView()).contains("Dinner at seven?"));
    }

    @Test
    public void bodySearchListsMatchingMessagesAndOpensTheDetail() {
        Activity activity = search(1, "seven");
        ListView list = list(activity);
        assertTrue(StartApp.await(() -> list.getAdapter().getCount() == 1));
        StartApp.tapRow(list, 0);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Dinner at seven?", next.getStringExtra("cn.com.evteria.walisms.sms_body"));
        assertEquals(dinnerId, next.getLongExtra("cn.com.evteria.walisms.message_id", 0));
        assertEquals(NUMBER, next.getStringExtra("cn.com.evteria.walisms.phone_number"));
    }

    @Test
    public void searchWithoutMatchEmptiesTheListAndSaysSo() {
        Activity activity = search(1, "holiday");
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(activity.getString(cn.com.evteria.walisms.R.string.search_no_result),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
