package com.evteria.walisms.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.provider.ProviderContracts;
import cn.com.evteria.walisms.service.ScheduleSmsService;

import com.evteria.walisms.control.RecipientsEditor;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Scheduled SMS: composing one sets its alarm, the alarm sends it once, a deleted schedule sends nothing. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScheduleTest {

    private static final String NUMBER = "13800138000";
    private static final String ACTION = "cn.com.evteria.walis.action.schedule_sms";
    private Context app;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** The schedule list as the main menu opens it. */
    private Activity openList() {
        Intent intent = new Intent(app, ScheduleTaskListActivity.class);
        intent.putExtra("cn.com.evteria.walisms.internal", true);
        Activity activity = Robolectric.buildActivity(ScheduleTaskListActivity.class, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    /** A waiting schedule row (status 0) due in an hour. */
    private long addSchedule(String task) {
        return addSchedule(NUMBER, task);
    }

    private long addSchedule(String address, String task) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("task", task);
        values.put("date", System.currentTimeMillis() + 3600000);
        values.put("status", 0);
        return ContentUris.parseId(app.getContentResolver().insert(ProviderContracts.ScheduleColumns.CONTENT_URI, values));
    }

    /** The alarm going off: the broadcast the platform sends for the alarm the app set. */
    private void fireAlarm(long id) {
        Intent alarm = new Intent(ACTION);
        alarm.putExtra("cn.com.evteria.walisms.schedule_id", id);
        app.sendBroadcast(alarm);
        StartApp.settle();
    }

    private String schedule(String column, long id) {
        try (Cursor c = app.getContentResolver().query(ProviderContracts.ScheduleColumns.CONTENT_URI,
                new String[] {column}, "_id=" + id, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int sentCount(String body) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null,
                "type<>1 AND body LIKE ?", new String[] {body + "%"}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void composeStoresTheScheduleAndSetsItsAlarm() {
        Activity list = openList();
        list.findViewById(133).performClick();
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(ComposeScheduleTaskActivity.class.getName(), next.getComponent().getClassName());
        Activity compose = Robolectric.buildActivity(ComposeScheduleTaskActivity.class, next).setup().get();
        RecipientsEditor recipients = StartApp.first(compose.getWindow().getDecorView(), RecipientsEditor.class);
        recipients.setText(NUMBER);
        ViewGroup form = (ViewGroup) recipients.getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof EditText && child != recipients) {
                ((EditText) child).setText("Happy birthday!");
            }
        }
        long before = System.currentTimeMillis();
        compose.findViewById(128).performClick();
        assertTrue(StartApp.await(() -> schedule("_id", 1) != null));
        StartApp.settle();

        long id = 1;
        assertEquals(NUMBER, schedule("address", id));
        assertEquals("Happy birthday!", schedule("task", id));
        assertEquals("0", schedule("status", id));
        long due = Long.parseLong(schedule("date", id));
        assertTrue(due > before + 3500000 && due <= before + 3600000);

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(due, alarm.getTriggerAtMs());
        Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ACTION, fired.getAction());
        assertEquals(id, fired.getLongExtra("cn.com.evteria.walisms.schedule_id", 0));

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(compose.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(compose).getResultCode());
    }

    @Test
    public void alarmSendsTheScheduledSmsOnce() {
        long id = addSchedule("Meeting moved to 3pm");
        fireAlarm(id);
        assertTrue(StartApp.await(() -> "1".equals(schedule("status", id)) && sentCount("Meeting moved to 3pm") == 1
                && StartApp.lastSms().startsWith("Meeting")));
        assertEquals(NUMBER, Shadows.shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getDestinationAddress());

        // A schedule already handed over is not sent again by a second alarm.
        fireAlarm(id);
        StartApp.settle();
        assertEquals(1, sentCount("Meeting moved to 3pm"));
    }

    @Test
    public void serviceStopsOnceTheScheduledSendIsHandedOver() {
        long id = addSchedule("Bring the tickets");
        app.sendBroadcast(new Intent(ACTION).putExtra("cn.com.evteria.walisms.schedule_id", id));
        ShadowLooper.idleMainLooper();
        Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ScheduleSmsService service = Robolectric.buildService(ScheduleSmsService.class, start).create()
                .startCommand(0, 7).get();
        assertTrue(StartApp.await(() -> Shadows.shadowOf(service).isStoppedBySelf()));
        assertEquals(7, Shadows.shadowOf(service).getStopSelfId());
    }

    @Test
    public void deletedScheduleIsNotSentWhenItsAlarmFires() {
        long id = addSchedule("Call the bank");
        Activity list = openList();
        ListView listView = StartApp.first(list.getWindow().getDecorView(), ListView.class);
        assertEquals(1, listView.getAdapter().getCount());
        StartApp.pickFromContextMenu(listView, 0, 2131361898);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertNull(schedule("_id", id));

        fireAlarm(id);
        StartApp.settle();
        assertEquals(0, sentCount("Call the bank"));
    }

    @Test
    public void sendNowSendsAtOnceToEveryRecipient() {
        long id = addSchedule(NUMBER + ";13900139000", "Party at noon");
        Activity list = openList();
        ListView listView = StartApp.first(list.getWindow().getDecorView(), ListView.class);
        StartApp.pickFromContextMenu(listView, 0, 2131362353);
        assertTrue(StartApp.await(() -> sentCount("Party at noon") == 2));
        assertTrue(StartApp.await(() -> "1".equals(schedule("status", id))));
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"address"},
                "body LIKE 'Party at noon%'", null, "address")) {
            c.moveToFirst();
            assertEquals(NUMBER, c.getString(0));
            c.moveToNext();
            assertEquals("13900139000", c.getString(0));
        }
    }

    @Test
    public void failedSendMarksTheScheduleFailed() {
        long id = addSchedule("Rent is due");
        fireAlarm(id);
        assertTrue(StartApp.await(() -> sentCount("Rent is due") == 1 && StartApp.lastSms().startsWith("Rent")));
        // The radio reports the failure through the sent intent the app handed over.
        Intent sent = Shadows.shadowOf(Shadows.shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getSentIntents().get(0)).getSavedIntent();
        app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        assertTrue(StartApp.await(() -> "2".equals(schedule("status", id))));
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null,
                "type=5 AND body LIKE 'Rent is due%'", null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
