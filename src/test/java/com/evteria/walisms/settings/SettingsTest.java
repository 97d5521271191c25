package com.evteria.walisms.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.evteria.walisms.ui.PreferenceStore;

import cn.com.evteria.walisms.StartApp;

import host.Host;
import host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen's switches, and the notification and font settings it opens (native graphics: the font probe measures a real font). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

    private Application app;
    private PreferenceStore prefs;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceStore.getInstance(app);
    }


    /** Taps the row whose item id is the given one. */
    private static void tap(Activity screen, long id) {
        ListView list = StartApp.first(screen.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                if (row == null) row = list.getAdapter().getView(i, null, list);
                assertTrue(list.performItemClick(row, i, id));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchesAreStoredAndKeptAcrossRestarts() {
        Intent intent = new Intent(app, QSettingsActivity.class).putExtra("cn.com.evteria.walisms.internal", true);
        ActivityController<QSettingsActivity> controller = Robolectric.buildActivity(QSettingsActivity.class, intent).setup();
        QSettingsActivity settings = controller.get();
        tap(settings, 7);      // area display: off
        choose(1);
        tap(settings, 11);     // contact photos: on
        choose(0);
        tap(settings, 9);      // group SMS display: off
        choose(1);
        tap(settings, 4);      // font size 30 from the slider
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = StartApp.first(dialog.getWindow().getDecorView(), SeekBar.class);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 25, true);
        positive();
        tap(settings, 10);
        ShadowActivity.IntentForResult secure = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.evteria.walisms.ui.secure.SecureSettingsActivity", secure.intent.getComponent().getClassName());
        assertEquals(12300, secure.requestCode);
        controller.pause().stop().destroy();

        prefs.loadFromFile();
        assertFalse(prefs.getBoolean("show_area", true));
        assertTrue(prefs.getBoolean("contact_photo", false));
        assertFalse(prefs.getBoolean("group_sms_diaplay", true));
        assertEquals(30, prefs.getInt("font_size", 16));
    }

    @Test
    public void notificationSettingsStoreRingtoneVibrationAndSwitches() {
        QSettingsActivity settings = Robolectric.buildActivity(QSettingsActivity.class,
                new Intent(app, QSettingsActivity.class).putExtra("cn.com.evteria.walisms.internal", true)).setup().get();
        tap(settings, 2);
        Intent next = shadowOf(settings).getNextStartedActivity();
        NotificationSettingsActivity notify = Robolectric.buildActivity(NotificationSettingsActivity.class, next)
                .setup().get();
        ListView list = StartApp.first(notify.getWindow().getDecorView(), ListView.class);

        tap(notify, 1);
        ShadowActivity.IntentForResult picker = shadowOf(notify).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(notify).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("message_ring_uri"));

        tap(notify, 2);
        choose(2);
        assertEquals(2, prefs.getInt("message_ring_vibrator", 0));

        // Ring off: the ringtone row can no longer be chosen.
        tap(notify, 0);
        assertFalse(prefs.getBoolean("message_ring", true));
        list.getAdapter().getView(0, null, list);
        assertFalse(list.getAdapter().isEnabled(1));
        tap(notify, 5);
        assertFalse(prefs.getBoolean("sms_popup", true));
        tap(notify, 8);
        assertTrue(prefs.getBoolean("tts_switch", false));
    }

    @Test
    public void customFontWithoutThePluginOffersItsDownload() {
        FontSettingsActivity font = Robolectric.buildActivity(FontSettingsActivity.class,
                new Intent(app, FontSettingsActivity.class)).setup().get();
        tap(font, 0);
        choose(1);
        assertFalse(prefs.getBoolean("font", false));
        assertEquals(font.getString(cn.com.evteria.walisms.R.string.font_download_tip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        positive();
        Intent view = shadowOf(font).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://ota.smsapp.example/sms/FontPlugin_1_0_0.apk", view.getDataString());
    }
}
