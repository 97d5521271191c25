package com.evteria.walisms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import cn.com.evteria.walisms.StartApp;

import com.evteria.walisms.search.SmsDetailActivity;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The messages on the SIM card: listed, opened in detail, deleted from the card. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SimSmsActivityTest {

    private long simIndex;
    private Uri inboxMessage;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        long now = System.currentTimeMillis();
        inboxMessage = Host.telephony.receiveSms("10086", "Your balance is 12.50", now - 7200000);
        simIndex = Host.telephony.addSimSms("13900139000", "Saved on the card", now - 86400000);
    }

    private static int simCount() {
        try (Cursor c = Host.telephony.query(Uri.parse("content://sms/icc"), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void listsSimMessagesOpensOneAndDeletesItFromTheCard() {
        Context app = RuntimeEnvironment.getApplication();
        Activity list = Robolectric.buildActivity(SimSmsActivity.class, new Intent(app, SimSmsActivity.class))
                .setup().get();
        StartApp.settle();
        ListView listView = StartApp.first(list.getWindow().getDecorView(), ListView.class);
        assertEquals(1, listView.getAdapter().getCount());
        StartApp.row(listView, 0);
        assertTrue(StartApp.texts(list.getWindow().getDecorView()).contains("Saved on the card"));

        StartApp.tapRow(listView, 0);
        Intent detail = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(SmsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("cn.com.evteria.walisms.sim_sms", false));
        assertEquals(simIndex, detail.getLongExtra("cn.com.evteria.walisms.message_id", 0));
        assertEquals("Saved on the card", detail.getStringExtra("cn.com.evteria.walisms.sms_body"));

        Activity shown = Robolectric.buildActivity(SmsDetailActivity.class, detail).setup().get();
        StartApp.settle();
        assertTrue(StartApp.texts(shown.getWindow().getDecorView()).contains("Saved on the card"));
        RoboMenu menu = new RoboMenu(shown);
        shown.onCreateOptionsMenu(menu);
        assertNull("a SIM message offers no reply", menu.findItem(8));
        // The SIM index is no id of the phone's store: the inbox message with that _id stays unread.
        assertEquals(simIndex, ContentUris.parseId(inboxMessage));
        try (Cursor c = Host.telephony.query(inboxMessage, new String[] {"read"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }

        Shadows.shadowOf(shown).clickMenuItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StartApp.await(() -> simCount() == 0));
        assertTrue(shown.isFinishing());
    }
}
