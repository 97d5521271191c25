package com.evteria.walisms.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.provider.ProviderContracts;
import com.evteria.walisms.ui.PreferenceStore;

import host.Host;
import host.StandInServer;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The usage counter and its allowance settings. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StatisticsTest {

    private Application app;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long today = midnight.getTimeInMillis() + 60000;
        stat(0, 3, today);
        stat(0, 2, today + 1000);
        stat(0, 10, today - 2 * 3600000L);
        stat(1, 1, today);
    }

    private void stat(int type, int count, long date) {
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("count", count);
        v.put("date", date);
        app.getContentResolver().insert(ProviderContracts.MmsSmsStatColumns.CONTENT_URI, v);
    }


    private static void editRow(StatSettings settings, ListView list, int row, String value) {
        shadowOf(list).performItemClick(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        StartApp.first(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void countsSinceTheBillingDayAgainstTheAllowances() {
        MmsSmsStatActivity stat = Robolectric.buildActivity(MmsSmsStatActivity.class,
                new Intent(app, MmsSmsStatActivity.class)).setup().get();
        StartApp.settle();
        // No allowance yet: the dialog offers the settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(stat).getNextStartedActivity();
        assertEquals(StatSettings.class.getName(), next.getComponent().getClassName());

        StatSettings settings = Robolectric.buildActivity(StatSettings.class, next).setup().get();
        ListView list = StartApp.first(settings.getWindow().getDecorView(), ListView.class);
        editRow(settings, list, 0, "6");
        editRow(settings, list, 1, "5");
        editRow(settings, list, 2, String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        editRow(settings, list, 0, "six");
        settings.finish();
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        assertEquals(6, prefs.getInt("fsms", 0));
        assertEquals(5, prefs.getInt("fmms", 0));

        stat = Robolectric.buildActivity(MmsSmsStatActivity.class, new Intent(app, MmsSmsStatActivity.class))
                .setup().get();
        StartApp.settle();
        List<String> texts = StartApp.texts(stat.getWindow().getDecorView());
        System.out.println(texts);
        // SMS: 5 parts since the billing day, 15 in all, 1 of 6 left (under 20%).
        assertTrue(texts.contains(stat.getString(2131362398, 5)));
        assertTrue(texts.contains(stat.getString(2131362399, 15)));
        assertTrue(texts.contains(stat.getString(2131362400, 1)));
        assertTrue(texts.contains(stat.getString(2131362396)));
        // MMS: 1 of 5 used, 4 left.
        assertTrue(texts.contains(stat.getString(2131362398, 1)));
        assertTrue(texts.contains(stat.getString(2131362400, 4)));
        assertTrue(texts.contains(stat.getString(2131362401)));
    }
}
