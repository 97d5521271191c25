package com.evteria.walisms.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.walisms.StartApp;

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

/** The drafts list: SMS and MMS drafts newest first, opening one in the composer, deleting one. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DraftActivityTest {

    private static final String NUMBER = "13800138000";
    private long smsDraftId;
    private long mmsDraftId;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        long now = System.currentTimeMillis();
        Host.telephony.receiveSms("10086", "Your balance is 12.50", now - 7200000);
        ContentValues sms = new ContentValues();
        sms.put("address", NUMBER);
        sms.put("body", "Call me back");
        sms.put("date", now - 60000);
        smsDraftId = ContentUris.parseId(Host.telephony.insert(Uri.parse("content://sms/draft"), sms));
        ContentValues mms = new ContentValues();
        mms.put("sub", "Trip photos");
        mms.put("sub_cs", 106);
        mms.put("date", now / 1000 - 3600);
        mms.put("thread_id", 1);
        mmsDraftId = ContentUris.parseId(Host.telephony.insert(Uri.parse("content://mms/drafts"), mms));
    }

    private static Activity open() {
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(DraftActivity.class, new Intent(app, DraftActivity.class))
                .setup().get();
        StartApp.settle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return StartApp.first(activity.getWindow().getDecorView(), ListView.class);
    }

    @Test
    public void listsSmsAndMmsDraftsNewestFirstAndOpensThem() {
        Activity activity = open();
        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        StartApp.row(list, 0);
        List<String> texts = StartApp.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Call me back"));
        assertTrue(texts.toString(), texts.contains("Trip photos"));
        assertTrue(texts.indexOf("Call me back") < texts.indexOf("Trip photos"));
        assertTrue(texts.toString(), !texts.contains("Your balance is 12.50"));

        StartApp.tapRow(list, 0);
        Intent compose = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("Call me back", compose.getStringExtra("cn.com.evteria.walisms.sms_body"));
        assertEquals(NUMBER, compose.getStringExtra("address"));
        assertEquals(smsDraftId, compose.getLongExtra("cn.com.evteria.walisms.message_id", 0));
        assertTrue(compose.getBooleanExtra("cn.com.evteria.walisms.Draft", false));

        StartApp.tapRow(list, 1);
        compose = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("Trip photos", compose.getStringExtra("subject"));
        assertEquals(Uri.parse("content://mms/" + mmsDraftId), compose.getParcelableExtra("msg_uri"));
    }

    @Test
    public void deleteRemovesTheDraftFromStoreAndList() {
        Activity activity = open();
        StartApp.pickFromContextMenu(list(activity), 0, 2131361898);
        StartApp.settle();
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), null,
                "_id=" + smsDraftId, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(StartApp.await(() -> list(activity).getAdapter().getCount() == 1));
    }
}
