package com.evteria.walisms.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.com.evteria.walisms.ComposeMessageActivity;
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
import org.robolectric.shadows.ShadowDialog;

/** One message in detail, as a body search opens it: shown, marked read, replied to, forwarded, deleted. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmsDetailActivityTest {

    private static final String NUMBER = "13800138000";
    private Uri message;
    private long threadId;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        message = Host.telephony.receiveSms(NUMBER, "Dinner at seven?", System.currentTimeMillis() - 60000);
        threadId = column("thread_id");
    }

    private long column(String name) {
        try (Cursor c = Host.telephony.query(message, new String[] {name}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The intent SearchActivity builds for a body-search result. */
    private Activity open() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SmsDetailActivity.class);
        intent.putExtra("cn.com.evteria.walisms.phone_number", NUMBER);
        intent.putExtra("cn.com.evteria.walisms.message_id", ContentUris.parseId(message));
        intent.putExtra("cn.com.evteria.walisms.sms_body", "Dinner at seven?");
        intent.putExtra("cn.com.evteria.walisms.date", System.currentTimeMillis() - 60000);
        intent.putExtra("cn.com.evteria.walisms.body_color", 0);
        intent.putExtra("cn.com.evteria.walisms..Thread_ID", threadId);
        Activity activity = Robolectric.buildActivity(SmsDetailActivity.class, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    @Test
    public void showsTheMessageAndMarksItRead() {
        Activity activity = open();
        assertTrue(StartApp.texts(activity.getWindow().getDecorView()).contains("Dinner at seven?"));
        assertTrue(StartApp.texts(activity.getWindow().getDecorView()).contains(NUMBER));
        assertTrue(StartApp.await(() -> column("read") == 1));
    }

    @Test
    public void replyAndForwardOpenTheirScreens() {
        Activity activity = open();
        Shadows.shadowOf(activity).clickMenuItem(8);
        Intent reply = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsConversationActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(threadId, reply.getLongExtra("cn.com.evteria.walisms..Thread_ID", 0));
        assertEquals(NUMBER, reply.getStringExtra("cn.com.evteria.walisms.phone_number"));

        activity = open();
        Shadows.shadowOf(activity).clickMenuItem(9);
        Intent forward = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("Dinner at seven?", forward.getStringExtra("cn.com.evteria.walisms.sms_body"));
    }

    @Test
    public void deleteRemovesTheMessage() {
        Activity activity = open();
        Shadows.shadowOf(activity).clickMenuItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals(-1, column("_id"));
        assertTrue(activity.isFinishing());
    }
}
