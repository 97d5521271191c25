package cn.com.evteria.walisms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

import host.Host;
import host.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program's start: the application, the launcher's start branches and the app lock at start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartJobsTest {

    long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
    }

    /** Marks the first run and its guide as done, as a second start finds the preferences. */
    static void markStartedBefore(int secureMode) {
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("first", "false");
        prefs.putString("version", "150");
        prefs.putString("version_loading", "ANDROIDWLDX_3.8.0");
        prefs.putString("secure_mode", String.valueOf(secureMode));
        prefs.save();
    }

    static Activity startLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(SmsActivity.class, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    @Test
    public void appStartStartsItsServicesWhichNotifyUnreadMessages() {
        Host.telephony.receiveSms("13800138000", "first", now - 2000);
        Host.telephony.receiveSms("13900139000", "second", now - 1000);
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        String method = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            started.add(intent.getComponent().getShortClassName());
            if (intent.getComponent().getClassName().endsWith("WaliSmsService")) {
                method = intent.getStringExtra("method");
            }
        }
        assertTrue(started.toString(), started.containsAll(List.of(".service.InitSchedule", ".service.SmsService",
                ".service.MmsService", ".service.WaliSmsService", ".service.SecureService")));
        assertEquals("boot_complete", method);
        // After a reboot the platform starts the same process through BootReceiver.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0)
                .stream().anyMatch(r -> r.activityInfo.name.endsWith(".service.BootReceiver")));

        StartApp.settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void firstStartShowsTheGuideThenTheThreadsWithNamesAndUnreadMarks() {
        Host.contacts.addContact("Li Lei", "13800138000");
        Host.telephony.receiveSms("13800138000", "Dinner at seven?", now - 3600000);
        Activity activity = StartApp.launch();
        List<String> texts = StartApp.waitForText(activity, "Li Lei  (1)");
        assertTrue(texts.toString(), texts.contains("Li Lei  (1)"));
        assertTrue(texts.contains("Dinner at seven?"));

        // A message arriving in the provider refreshes the open list.
        Host.telephony.receiveSms("10086", "Your balance is 12.50", now);
        texts = StartApp.waitForText(activity, "Your balance is 12.50");
        assertTrue(texts.toString(), texts.contains("Your balance is 12.50"));
    }

    /** Stores a message in a box of the platform's store before the app's first start. */
    private void stored(String box, String address, String body) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", now - 60000);
        Host.telephony.insert(android.net.Uri.parse("content://sms/" + box), v);
    }

    @Test
    public void firstStartSeedsTheStatisticsWithTheSentMessagesOnly() {
        stored("sent", "13800138000", "On my way");
        stored("sent", "13900139000", "Call me");
        stored("inbox", "13800138000", "Where are you?");
        stored("inbox", "13800138000", "Still waiting");
        stored("inbox", "13900139000", "Ok");
        android.content.ContentValues mms = new android.content.ContentValues();
        mms.put("sub", "Photo");
        Host.telephony.insert(android.net.Uri.parse("content://mms/sent"), mms);
        Host.telephony.insert(android.net.Uri.parse("content://mms/inbox"), mms);
        StartApp.launch();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(StartApp.await(() -> PreferenceStore.getInstance(app).getBoolean("initmmsstat_v380", false)));

        Activity stat = Robolectric.buildActivity(com.evteria.walisms.statistics.MmsSmsStatActivity.class).setup().get();
        StartApp.settle();
        String month = stat.getString(2131362398, 0).substring(1);
        List<String> texts = StartApp.texts(stat.getWindow().getDecorView());
        // SMS, then MMS: this month's sent messages only
        assertEquals(texts.toString(), List.of(stat.getString(2131362398, 2), stat.getString(2131362398, 1)),
                texts.stream().filter(t -> t.endsWith(month)).toList());
    }

    @Test
    public void anUpgradeFromAnOlderVersionShowsTheListAndRecordsTheNewVersion() {
        Host.telephony.receiveSms("10086", "Your balance is 12.50", now);
        markStartedBefore(0);
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("version_loading", "ANDROIDWLDX_3.5.0");
        prefs.save();
        Activity activity = startLauncher();
        assertTrue(StartApp.waitForText(activity, "Your balance is 12.50").contains("Your balance is 12.50"));
        assertEquals("ANDROIDWLDX_3.8.0", prefs.getString("version_loading"));
    }

    @Test
    public void unreadModeListsOnlyThreadsWithUnreadMessages() {
        Host.telephony.receiveSms("13800138000", "Still unread", now - 1000);
        Host.telephony.receiveSms("13900139000", "Already read", now);
        android.content.ContentValues read = new android.content.ContentValues();
        read.put("read", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                android.net.Uri.parse("content://sms/inbox"), read, "address=?", new String[] {"13900139000"});
        markStartedBefore(0);
        Activity activity = startLauncher();
        assertTrue(StartApp.texts(activity.getWindow().getDecorView()).contains("Already read"));

        Intent unread = new Intent(activity, SmsActivity.class);
        unread.putExtra("cn.com.evteria.walisms.sms_list_mode", 32);
        ((SmsActivity) activity).onNewIntent(unread);
        StartApp.settle();
        List<String> texts = StartApp.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Still unread"));
        assertFalse(texts.contains("Already read"));
    }

    @Test
    public void anEmptyPhoneGetsTheEmptyListPrompt() {
        markStartedBefore(0);
        startLauncher();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.clear_notify_title),
                shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void aLockedAppAsksForThePasswordOrPatternBeforeTheList() {
        Host.telephony.receiveSms("13800138000", "Secret text", now);
        markStartedBefore(1);
        Activity activity = startLauncher();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConfirmLockPassword.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(513, asked.requestCode);
        assertFalse(StartApp.texts(activity.getWindow().getDecorView()).contains("Secret text"));

        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        StartApp.settle();
        assertTrue(StartApp.texts(activity.getWindow().getDecorView()).contains("Secret text"));

        markStartedBefore(2);
        Activity second = startLauncher();
        asked = shadowOf(second).getNextStartedActivityForResult();
        assertEquals(ConfirmLockPattern.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(529, asked.requestCode);
        shadowOf(second).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(second.isFinishing());
    }
}
