package com.evteria.walisms.ui.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.com.evteria.walisms.StartApp;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.activity.LockPasswordActivity;
import com.evteria.walisms.ui.components.LockPatternView;

import host.Host;
import host.StandInServer;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** App-lock settings, choosing a password or a pattern, and unlocking with each. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SecureLockTest {

    private Application app;
    private SecureSettingsActivity settings;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        settings = Robolectric.buildActivity(SecureSettingsActivity.class,
                new Intent(app, SecureSettingsActivity.class)).setup().get();
        StartApp.settle();
    }

    private int secureMode() {
        return PreferenceStore.getInstance(app).getInt("secure_mode", 0);
    }

    /** Taps settings item 0 and returns the activity it started for a result. */
    private ShadowActivity.IntentForResult tapLockItem() {
        ListView list = StartApp.first(settings.getWindow().getDecorView(), ListView.class);
        assertTrue(shadowOf(list).performItemClick(0));
        StartApp.settle();
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    /** Item 0 in mode 0: info dialog, OK, then the lock-type chooser; picks the given type. */
    private ShadowActivity.IntentForResult chooseLockType(int type) {
        assertEquals(null, tapLockItem());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        StartApp.settle();
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    private static void enter(LockPasswordActivity screen, String digits) {
        StartApp.first(screen.getWindow().getDecorView(), android.widget.EditText.class).setText(digits);
        screen.findViewById(17).performClick();
        ShadowLooper.idleMainLooper();
    }


    /** Draws the cells (0-8, row by row) on the grid with one finger stroke. */
    static void draw(LockPatternView view, int... cells) {
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, (c % 3 + 0.5f) * w, (c / 3 + 0.5f) * h, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choosePasswordThenUnlockWithIt() {
        ShadowActivity.IntentForResult started = chooseLockType(1);
        assertEquals(512, started.requestCode);
        assertEquals(ChooseLockPassword.class.getName(), started.intent.getComponent().getClassName());

        ChooseLockPassword choose = Robolectric.buildActivity(ChooseLockPassword.class, started.intent).setup().get();
        enter(choose, "12");
        assertEquals(choose.getString(2131362045, 4), choose.messageView.getText().toString());
        enter(choose, "2468");
        assertEquals(choose.getString(2131362043), choose.messageView.getText().toString());
        enter(choose, "1357");
        assertEquals(choose.getString(2131362044), choose.messageView.getText().toString());
        enter(choose, "2468");
        enter(choose, "2468");
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertTrue(new File(app.getFilesDir(), "password.key").length() > 0);

        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(1, secureMode());

        ShadowActivity.IntentForResult confirm = tapLockItem();
        assertEquals(513, confirm.requestCode);
        ConfirmLockPassword unlock = Robolectric.buildActivity(ConfirmLockPassword.class, confirm.intent).setup().get();
        enter(unlock, "1111");
        assertFalse(unlock.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(unlock.getString(2131362047), unlock.messageView.getText().toString());
        enter(unlock, "2468");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());

        // Confirmed: the mode chooser opens; "No lock" turns the lock off.
        shadowOf(settings).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, secureMode());
    }

    @Test
    public void choosePatternThenUnlockWithWrongEntriesAndLockout() {
        ShadowActivity.IntentForResult started = chooseLockType(0);
        assertEquals(528, started.requestCode);
        ChooseLockPattern choose = Robolectric.buildActivity(ChooseLockPattern.class, started.intent).setup().get();
        StartApp.settle();
        assertTrue(choose.patternView.getWidth() > 0);
        // The Menu key shows how a pattern is drawn; OK returns to drawing.
        choose.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
        assertEquals(choose.getString(2131362030), choose.headerView.getText().toString());
        choose.confirmButton.performClick();
        assertEquals(choose.getString(2131362028), choose.headerView.getText().toString());

        draw(choose.patternView, 0, 1, 2);
        assertEquals(choose.getResources().getString(2131362031, 4), choose.headerView.getText().toString());
        choose.restartButton.performClick();
        draw(choose.patternView, 0, 1, 2, 5, 8);
        assertEquals(choose.getString(2131362032), choose.headerView.getText().toString());
        choose.confirmButton.performClick();
        draw(choose.patternView, 0, 1, 2, 5, 4);
        assertEquals(choose.getString(2131362026), choose.headerView.getText().toString());
        draw(choose.patternView, 0, 1, 2, 5, 8);
        assertEquals(choose.getString(2131362034), choose.headerView.getText().toString());
        choose.confirmButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertTrue(new File(app.getFilesDir(), "gesture.key").length() > 0);

        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(2, secureMode());

        ShadowActivity.IntentForResult confirm = tapLockItem();
        assertEquals(529, confirm.requestCode);
        ConfirmLockPattern unlock = Robolectric.buildActivity(ConfirmLockPattern.class, confirm.intent).setup().get();
        StartApp.settle();
        assertEquals(unlock.getString(2131362035), unlock.headerView.getText().toString());
        // Two-cell strokes show the error but do not count.
        for (int i = 0; i < 5; i++) {
            draw(unlock.patternView, 0, 1);
        }
        assertEquals(0, unlock.failedAttempts);
        for (int i = 0; i < 4; i++) {
            draw(unlock.patternView, 6, 7, 8);
            assertEquals(unlock.getString(2131362026), unlock.headerView.getText().toString());
        }
        draw(unlock.patternView, 6, 7, 8);
        assertFalse(unlock.patternView.isEnabled());
        assertEquals(unlock.getString(2131362036), unlock.headerView.getText().toString());
        assertNotEquals(0L, app.getSharedPreferences("LockPatternUtils", 0).getLong("walisms.lockoutattemptdeadline", 0));
        // Locked out: even the right pattern is ignored until the 30 s pass, also on a screen opened anew.
        draw(unlock.patternView, 0, 1, 2, 5, 8);
        assertFalse(unlock.isFinishing());
        ConfirmLockPattern again = Robolectric.buildActivity(ConfirmLockPattern.class, confirm.intent).setup().get();
        assertFalse(again.patternView.isEnabled());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(unlock.patternView.isEnabled());
        assertEquals(unlock.getString(2131362035), unlock.headerView.getText().toString());
        draw(unlock.patternView, 0, 1, 2, 5, 8);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }

    private static final String FAVORITY_ID = "cn.com.evteria.walisms.utils.LockPatternUtils.favority_id";

    @Test
    public void folderLocksAreKeptApartAndTheBackgroundCheckSendsBackHome() {
        // A favourite folder's password is stored beside, not over, the app's.
        ChooseLockPassword app1 = Robolectric.buildActivity(ChooseLockPassword.class,
                new Intent(app, ChooseLockPassword.class)).setup().get();
        enter(app1, "1111");
        enter(app1, "1111");
        ChooseLockPassword folder = Robolectric.buildActivity(ChooseLockPassword.class,
                new Intent(app, ChooseLockPassword.class).putExtra(FAVORITY_ID, 7L)).setup().get();
        enter(folder, "2222");
        enter(folder, "2222");
        assertTrue(new File(app.getFilesDir(), "favority/7_password.key").length() > 0);
        ConfirmLockPassword unlockFolder = Robolectric.buildActivity(ConfirmLockPassword.class,
                new Intent(app, ConfirmLockPassword.class).putExtra(FAVORITY_ID, 7L)).setup().get();
        enter(unlockFolder, "1111");
        assertFalse(unlockFolder.isFinishing());
        enter(unlockFolder, "2222");
        assertEquals(Activity.RESULT_OK, shadowOf(unlockFolder).getResultCode());

        // Started by the background watcher over another messaging app: cancel leaves to the home screen.
        Intent guard = new Intent(app, ConfirmLockPassword.class)
                .putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.service_check", true)
                .putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.package_name", "com.android.mms");
        ConfirmLockPassword unlock = Robolectric.buildActivity(ConfirmLockPassword.class, guard).setup().get();
        unlock.findViewById(16).performClick();
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).getResultCode());
        Intent home = shadowOf(unlock).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
