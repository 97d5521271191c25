package cn.com.evteria.walisms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evteria.walisms.draft.DraftActivity;
import com.evteria.walisms.favority.FavorityFolderActivity;
import com.evteria.walisms.recommend.ActComMore;
import com.evteria.walisms.schedule.ScheduleTaskListActivity;
import com.evteria.walisms.search.SearchActivity;
import com.evteria.walisms.settings.FontSettingsActivity;
import com.evteria.walisms.settings.QSettingsActivity;
import com.evteria.walisms.statistics.MmsSmsStatActivity;
import com.evteria.walisms.theme.ThemeTabActivity;
import com.evteria.walisms.ui.MoreActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.SocialAccountPage;
import com.evteria.walisms.ui.components.CubeWorkspace;
import com.pelritix.firewall.ui.SpamSmsListActivity;

import host.Host;
import host.StandInServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import unnamed.FirewallRules;

/** The conversation list screen (SmsActivity) and the application shell (WaliSmsApp, CrashLogHandler). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmsActivityJobsTest {

    private static final String LI_LEI = "13800138000";
    private long liLei;
    private ActivityController<SmsActivity> controller;
    private SmsActivity activity;
    private final java.util.List<org.robolectric.shadows.ShadowActivity.IntentForResult> launched =
            new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.register();
        StandInServer.start();
        long now = System.currentTimeMillis();
        liLei = Host.contacts.addContact("Li Lei", LI_LEI);
        Host.telephony.receiveSms(LI_LEI, "Dinner at seven?", now - 3600000);
        Host.telephony.receiveSms("10086", "Your balance is 12.50", now - 60000);
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the launcher activity as StartApp does, keeping the controller, and taps past the guide. */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(SmsActivity.class, intent).setup();
        activity = controller.get();
        StartApp.settle();
        View lastGuidePage = activity.findViewById(18);
        if (lastGuidePage != null) {
            lastGuidePage.performClick();
            StartApp.settle();
        }
        layout();
        launched.clear();
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            launched.add(started);
        }
        drainStarted();
    }

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    private void layout() {
        View root = decor();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The cube face with the given tag (folder, sms, tools). */
    private View face(String tag) {
        CubeWorkspace cube = StartApp.first(decor(), CubeWorkspace.class);
        for (int i = 0; i < cube.getChildCount(); i++) {
            if (tag.equals(cube.getChildAt(i).getTag())) {
                return cube.getChildAt(i);
            }
        }
        throw new AssertionError("no face " + tag);
    }

    private ListView list() {
        return StartApp.first(face("sms"), ListView.class);
    }

    /** Turns the cube one face back (folder) or on (tools) and draws until the turn is done. */
    private void turnTo(String tag, boolean back) {
        CubeWorkspace cube = StartApp.first(decor(), CubeWorkspace.class);
        if (back) {
            cube.scrollToPrevious();
        } else {
            cube.scrollToNext();
        }
        drawFrames();
        assertEquals(tag, cube.getCurrentView().getTag());
    }

    private void drawFrames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            layout();
            decor().draw(canvas);
        }
        StartApp.settle();
        layout();
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    private void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop
        }
    }

    private void assertStarted(Class<?> type) {
        assertEquals(type.getName(), nextStarted().getComponent().getClassName());
    }

    /** Presses the Menu key as the device does; the list answers with its popup menu. */
    private PopupWindow menu() {
        for (int i = 0; i < 2; i++) {
            // A closed options panel is prepared afresh on the next Menu press.
            activity.closeOptionsMenu();
            decor().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            decor().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            StartApp.settle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                return popup;
            }
        }
        throw new AssertionError("menu did not open");
    }

    private void clickMenu(int item) {
        menu().getContentView().findViewById(item).performClick();
        StartApp.settle();
    }

    private AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    private void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
    }

    private void pick(int position, int label) {
        StartApp.pickFromContextMenu(list(), position, label);
    }

    static int count(Uri uri, String where) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    private String rowText(int position) {
        layout();
        ListView list = list();
        return String.join("|", StartApp.texts(list.getChildAt(position - list.getFirstVisiblePosition())));
    }

    private long threadOf(String address) {
        return Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), address);
    }

    // ------------------------------------------------------------------ J2, J3

    @Test
    public void rowTapOpensConversationWithItsExtras() {
        launch();
        long thread = threadOf(LI_LEI);
        StartApp.tapRow(list(), 1);
        Intent intent = nextStarted();
        assertEquals(SmsConversationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(thread, intent.getLongExtra("cn.com.evteria.walisms..Thread_ID", -1));
        assertEquals(LI_LEI, intent.getStringExtra("cn.com.evteria.walisms.phone_number"));
        assertEquals(0, intent.getIntExtra("cn.com.evteria.walisms.mode", -1));
        assertEquals(1, intent.getIntExtra("cn.com.evteria.walisms.count", -1));
        assertEquals("Li Lei", intent.getStringExtra("cn.com.evteria.walisms.contact_name"));
        assertEquals(liLei, intent.getLongExtra("cn.com.evteria.walisms.Person_ID", -1));
        assertTrue(intent.getBooleanExtra("cn.com.evteria.walisms.internal", false));
    }

    @Test
    public void composeButtonOpensNewMessage() {
        launch();
        activity.findViewById(133).performClick();
        Intent intent = nextStarted();
        assertEquals(ComposeMessageActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("cn.com.evteria.walisms.internal", false));
    }

    // ------------------------------------------------------------------ J4

    @Test
    public void selectedThreadsAreDeletedKeepingLockedMessagesUnlessTicked() {
        ContentValues locked = new ContentValues();
        locked.put("address", "10086");
        locked.put("body", "Keep this receipt");
        locked.put("locked", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), locked);
        launch();

        clickMenu(13);
        View bar = (View) activity.findViewById(134).getParent();
        assertEquals(View.VISIBLE, bar.getVisibility());
        StartApp.tapRow(list(), 0);
        StartApp.tapRow(list(), 1);
        activity.findViewById(134).performClick();
        CheckBox alsoLocked = StartApp.first(dialog().getWindow().getDecorView(), CheckBox.class);
        assertFalse(alsoLocked.isChecked());
        confirm();

        assertEquals(0, count(Telephony.Sms.CONTENT_URI, "address='" + LI_LEI + "'"));
        assertEquals(1, count(Telephony.Sms.CONTENT_URI, "address='10086'"));
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(View.GONE, bar.getVisibility());

        // Ticked, the locked message goes too.
        clickMenu(13);
        StartApp.tapRow(list(), 0);
        activity.findViewById(134).performClick();
        StartApp.first(dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        confirm();
        assertEquals(0, count(Telephony.Sms.CONTENT_URI, null));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void selectAllThenUntickOneDeletesTheOthers() {
        launch();
        clickMenu(13);
        activity.findViewById(133).performClick();
        StartApp.tapRow(list(), 1);
        activity.findViewById(134).performClick();
        confirm();
        assertEquals(0, count(Telephony.Sms.CONTENT_URI, "address='10086'"));
        assertEquals(1, count(Telephony.Sms.CONTENT_URI, "address='" + LI_LEI + "'"));
    }

    // ------------------------------------------------------------------ J5

    @Test
    public void contextMenuDeletesTheThread() {
        launch();
        pick(1, 2131361890);
        confirm();
        assertEquals(0, count(Telephony.Sms.CONTENT_URI, "address='" + LI_LEI + "'"));
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void contextMenuBlocksTheNumberAndMovesItsMessagesOut() {
        launch();
        pick(1, 2131362192);
        assertEquals(activity.getString(2131362200), ShadowToast.getTextOfLatestToast());
        FirewallRules.open(activity);
        assertTrue(FirewallRules.contains(LI_LEI, 2));
        assertEquals(0, count(Telephony.Sms.CONTENT_URI, "address='" + LI_LEI + "'"));
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void aWhitelistedNumberIsNotBlocked() {
        FirewallRules.open(RuntimeEnvironment.getApplication());
        FirewallRules.addRule(1, LI_LEI, "Li Lei", 1);
        launch();
        pick(1, 2131362192);
        assertEquals(activity.getString(2131362204), ShadowToast.getTextOfLatestToast());
        assertFalse(FirewallRules.contains(LI_LEI, 2));
        assertEquals(1, count(Telephony.Sms.CONTENT_URI, "address='" + LI_LEI + "'"));
    }

    @Test
    public void contextMenuSecureNumberGoesFirstAndCallDials() {
        launch();
        assertTrue(rowText(0).contains("12.50"));
        pick(1, 2131362280);
        assertEquals(activity.getString(2131362282), ShadowToast.getTextOfLatestToast());
        assertTrue(rowText(0), rowText(0).contains("Dinner"));
        // A secure number's menu offers removal instead.
        pick(0, 2131362281);
        assertEquals(activity.getString(2131362283), ShadowToast.getTextOfLatestToast());
        assertTrue(rowText(0).contains("12.50"));

        pick(1, 2131361882);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + LI_LEI, call.getDataString());
    }

    @Test
    public void contextMenuOpensTheConversationAndTheContactsApp() {
        launch();
        pick(1, 2131361892);
        Intent open = nextStarted();
        assertEquals(SmsConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(5, open.getIntExtra("cn.com.evteria.walisms.mode", -1));
        assertEquals(threadOf(LI_LEI), open.getLongExtra("cn.com.evteria.walisms..Thread_ID", -1));

        pick(1, 2131361885);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.contacts/contacts/" + liLei, view.getDataString());

        pick(0, 2131361889);
        Intent insert = nextStarted();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("10086", insert.getStringExtra("phone"));
        pick(0, 2131361888);
        Intent addTo = nextStarted();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, addTo.getAction());
        assertEquals("10086", addTo.getStringExtra(android.provider.Contacts.Intents.Insert.PHONE));
    }

    // ------------------------------------------------------------------ J6, J7

    @Test
    public void markAllReadClearsUnreadAndTheNotification() {
        launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        clickMenu(55);
        assertEquals(0, count(Telephony.Sms.CONTENT_URI, "read=0"));
        assertEquals(0, shadowOf(nm).size());
        assertEquals(activity.getString(R.string.clear_blacklist_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupMenuOpensItsTargets() {
        launch();
        clickMenu(14);
        assertStarted(ComposeMessageActivity.class);
        clickMenu(49);
        assertStarted(ThemeTabActivity.class);
        clickMenu(15);
        assertStarted(QSettingsActivity.class);
        clickMenu(56);
        assertStarted(ScheduleTaskListActivity.class);
        clickMenu(11);
        assertStarted(MoreActivity.class);

        clickMenu(12);
        shadowOf(dialog()).clickOnItem(1);
        Intent search = nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("cn.com.evteria.walisms.method", -1));
    }

    // ------------------------------------------------------------------ J8, J9

    @Test
    public void folderFaceOpensFoldersAndTogglesUnreadList() {
        ContentValues read = new ContentValues();
        read.put("read", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(Telephony.Sms.CONTENT_URI, read, "address='10086'", null);
        launch();
        turnTo("folder", true);
        ListView folders = StartApp.first(face("folder"), ListView.class);
        StartApp.tapRow(folders, 1);
        assertStarted(DraftActivity.class);
        StartApp.tapRow(folders, 2);
        assertStarted(FavorityFolderActivity.class);
        StartApp.tapRow(folders, 3);
        Intent spam = nextStarted();
        assertEquals(SpamSmsListActivity.class.getName(), spam.getComponent().getClassName());
        assertTrue(spam.getBooleanExtra("cn.com.evteria.walisms.no_secure", false));

        StartApp.tapRow(folders, 0);
        drawFrames();
        assertEquals("sms", StartApp.first(decor(), CubeWorkspace.class).getCurrentView().getTag());
        assertEquals(1, list().getAdapter().getCount());
        assertTrue(rowText(0).contains("Dinner"));
        // Back leaves the unread list for the full one.
        decor().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StartApp.settle();
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void toolsFaceOpensToolsAndOffersTheMissingGifPlugin() {
        launch();
        turnTo("tools", false);
        GridView tools = StartApp.first(face("tools"), GridView.class);
        StartApp.tapRow(tools, 0);
        assertStarted(FontSettingsActivity.class);
        StartApp.tapRow(tools, 3);
        assertStarted(MmsSmsStatActivity.class);
        StartApp.tapRow(tools, 4);
        assertStarted(SocialAccountPage.class);
        StartApp.tapRow(tools, 5);
        Intent more = nextStarted();
        assertEquals(ActComMore.class.getName(), more.getComponent().getClassName());
        assertEquals("4502003", more.getStringExtra("com.evteria.walisms.channel_id"));

        StartApp.tapRow(tools, 1);
        shadowOf(dialog()).clickOnItem(0);
        StartApp.settle();
        confirm();
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(QSettingsActivity.gifPluginUri, download.getData());

        // Once the plugin is installed, the list turns the GIF smileys on.
        android.content.pm.PackageInfo plugin = new android.content.pm.PackageInfo();
        plugin.packageName = "cn.com.evteria.walisms.plugin.gif";
        plugin.applicationInfo = new android.content.pm.ApplicationInfo();
        plugin.applicationInfo.packageName = plugin.packageName;
        shadowOf(activity.getPackageManager()).installPackage(plugin);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + plugin.packageName)));
        StartApp.settle();
        assertTrue(PreferenceStore.getInstance(activity).getBoolean("show_gif", false));
    }

    // ------------------------------------------------------------------ J10

    @Test
    public void firstRunShowsSplashThenOffersThePartnerAppOnceAndReportsTheStart() {
        launch();
        org.robolectric.shadows.ShadowActivity.IntentForResult splash = null;
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started : launched) {
            if (started.requestCode == 12301) {
                splash = started;
            }
        }
        assertNotNull("splash", splash);
        assertEquals(com.evteria.walisms.ui.SpashActivity.class.getName(), splash.intent.getComponent().getClassName());
        assertEquals(R.drawable.spash, splash.intent.getIntExtra("cn.com.evteria.walisms.spash_id", 0));
        assertTrue(StartApp.await(() -> !StandInServer.received("reports.example", "/bizcontrol/ACServlet").isEmpty()));

        shadowOf(activity).receiveResult(splash.intent, android.app.Activity.RESULT_OK, null);
        StartApp.settle();
        AlertDialog offer = dialog();
        confirm();
        Intent browse = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://wap.sms-vendor.example/common/prog/index.php?pid=56434&cid=1005001", browse.getDataString());

        shadowOf(activity).receiveResult(splash.intent, android.app.Activity.RESULT_OK, null);
        StartApp.settle();
        assertSame("offered once", offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    // ------------------------------------------------------------------ J11, J12

    @Test
    public void notificationTapClearsItsKind() {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, cn.com.evteria.walisms.service.WaliSmsService.class)
                .putExtra("method", "sms_rejected"));
        StartApp.settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification rejected = shadowOf(nm).getNotification(138001400);
        assertNotNull(rejected);
        Intent tap = shadowOf(rejected.contentIntent).getSavedIntent();
        assertEquals("cancel_sms_rejected", tap.getStringExtra("cn.com.evteria.walisms.clear_notify_type"));

        Robolectric.buildActivity(SmsActivity.class, tap).setup();
        StartApp.settle();
        assertNull(shadowOf(nm).getNotification(138001400));
    }

    @Test
    public void closingSavesUsageLogAndStopsShakeSensor() throws Exception {
        launch();
        turnTo("folder", true);
        StartApp.tapRow(StartApp.first(face("folder"), ListView.class), 1);
        WaliSmsApp app = (WaliSmsApp) activity.getApplication();
        app.startSensorMonitor();
        controller.pause().stop().destroy();
        StartApp.settle();
        assertNull(app.getSensorMonitor());
        File log = new File(app.getFilesDir(), "attachment_log");
        assertTrue(log.exists());
        boolean found = false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(log))) {
            for (int days = in.readShort(); days > 0; days--) {
                in.readUTF();
                for (int types = in.readShort(); types > 0; types--) {
                    if (in.readShort() == 1015 && in.readInt() == 1) {
                        found = true;
                    }
                }
            }
        }
        assertTrue("drafts visit logged", found);
    }

    // ------------------------------------------------------------------ J13, J14

    @Test
    public void shakeSupportIsProbedOnceAndRemembered() {
        WaliSmsApp app = (WaliSmsApp) RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(app.checkSensorSupport());
        assertEquals(2, PreferenceStore.getInstance(app).getInt("not_support_sensor", 0));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        assertFalse("remembered, not probed again", app.checkSensorSupport());

        PreferenceStore.getInstance(app).putString("not_support_sensor", "0");
        assertTrue(app.checkSensorSupport());
        assertEquals(1, PreferenceStore.getInstance(app).getInt("not_support_sensor", 0));
        assertTrue(shadowOf(sensors).hasListener(app.getSensorMonitor()));
        app.stopSensorMonitor();
        assertFalse(shadowOf(sensors).hasListener(app.getSensorMonitor()));
    }

    @Test
    public void terminateDeletesWebViewDatabases() {
        WaliSmsApp app = (WaliSmsApp) RuntimeEnvironment.getApplication();
        app.openOrCreateDatabase("webview.db", 0, null).close();
        app.openOrCreateDatabase("webviewCache.db", 0, null).close();
        app.onTerminate();
        assertFalse(app.getDatabasePath("webview.db").exists());
        assertFalse(app.getDatabasePath("webviewCache.db").exists());
    }

    @Test
    public void crashHandlerKillsTheProcessAndPutsBackThePreviousHandler() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashLogHandler);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
