package com.pelritix.firewall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.SmsManager;

import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.walisms.StartApp;
import com.evteria.walisms.ui.PreferenceStore;
import cn.com.evteria.walisms.service.SpamInterceptTest;
import host.Host;
import host.StandInServer;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.FirewallRules;
import unnamed.SmsDao;

/** The spam list (SmsActivity tool 3): shows the spam log, deletes, blocks senders, updates the rules. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpamSmsListTest {

    private Application app;
    private SpamSmsListActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.register();
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        FirewallRules.open(app);
        FirewallRules.addRule(FirewallRules.TYPE_BLACK, "13911112222", "Pest", 1);
        FirewallRules.close();
        receive("13911112222", "Buy cheap watches");
        receive("13700001111", "You have won a prize, call 1");
        receive("13700001111", "You have won again, call 2");
        open();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // first-run offer to scan the inbox
    }

    /** The spam list as SmsActivity's tool 3 opens it. */
    private void open() {
        Intent intent = new Intent(app, SpamSmsListActivity.class);
        intent.putExtra("cn.com.evteria.walisms.internal", true);
        intent.putExtra("cn.com.evteria.walisms.no_secure", true);
        activity = Robolectric.buildActivity(SpamSmsListActivity.class, intent).setup().get();
        StartApp.settle();
    }

    private static String message() {
        return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private void receive(String address, String body) {
        app.sendOrderedBroadcast(Host.smsReceived(address, body), null);
        StartApp.settle();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
    }

    @Test
    public void listShowsSpamNewestFirstAndClearsTheNotice() {
        List<String> texts = StartApp.texts(activity.getWindow().getDecorView());
        int newest = texts.indexOf("You have won again, call 2");
        assertTrue(texts.toString(), newest >= 0 && newest < texts.indexOf("Buy cheap watches"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(Shadows.shadowOf(nm).getNotification(138001390));
        SmsDao.open(app);
        Cursor unread = SmsDao.query(new String[] {"_id"}, "read=0", null, null, null, null);
        assertEquals(0, unread.getCount());
        unread.close();
    }

    @Test
    public void deleteOneSpamMessage() {
        StartApp.pickFromContextMenu(activity.listView, 0, 2131361898);
        confirm();
        assertEquals(List.of("13700001111: You have won a prize, call 1", "13911112222: Buy cheap watches"),
                SpamInterceptTest.spamLogNewestFirst(app));
        assertFalse(StartApp.texts(activity.listView).contains("You have won again, call 2"));
    }

    @Test
    public void blockingASenderBlackListsItAndDropsItsLoggedSpam() {
        StartApp.pickFromContextMenu(activity.listView, 0, 2131362155);
        confirm();
        StartApp.await(() -> SpamInterceptTest.spamLogNewestFirst(app).size() == 1);
        assertEquals(List.of("13911112222: Buy cheap watches"), SpamInterceptTest.spamLogNewestFirst(app));
        FirewallRules.open(app);
        assertTrue(FirewallRules.contains("13700001111", FirewallRules.TYPE_BLACK));
        receive("13700001111", "Plain hello");
        assertEquals("13700001111: Plain hello", SpamInterceptTest.spamLogNewestFirst(app).get(0));
    }

    @Test
    public void ruleLibraryUpdateDownloadsAndInstallsTheNewerRules() throws Exception {
        StandInServer.clearReceived();
        Shadows.shadowOf(activity).clickMenuItem(5);
        StartApp.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, StandInServer.received("rules.example", "/kinghelper/index.ini").size());
        String offer = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(offer, offer.contains("Spam rule library 1.0.1.1"));
        confirm();
        StartApp.await(() -> app.getString(2131362208).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, StandInServer.received("rules.example", "/kinghelper/firewall_sys_rules_1_0_1_1.zip").size());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), "firewall_sys_rules.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT build FROM version", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();
    }

    @Test
    public void firstRunScanMovesInboxSpamIntoTheLog() {
        long now = System.currentTimeMillis();
        Host.telephony.receiveSms("13911112222", "Watches half price", now);
        Host.telephony.receiveSms("13600001234", "See you at noon", now - 1000);
        PreferenceStore.getInstance(app).remove("ijinshang_soft"); // as on the first visit
        open();
        confirm(); // "scan the inbox now?"
        String found = app.getString(2131362160, 1);
        StartApp.await(() -> found.equals(message()));
        assertEquals(found, message());
        assertEquals(List.of("13600001234: See you at noon"), SpamInterceptTest.inbox(app));
        confirm();
        assertTrue(StartApp.texts(activity.listView).contains("Watches half price"));
        assertEquals("13911112222: Watches half price", SpamInterceptTest.spamLogNewestFirst(app).get(0));
    }

    @Test
    public void reportTo12321SendsNumberStarTextAndCloses() {
        StartApp.pickFromContextMenu(activity.listView, 0, 2131362228);
        Intent report = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), report.getComponent().getClassName());
        Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, report).setup().get();
        StartApp.settle();
        compose.findViewById(128).performClick();
        String text = "13700001111*You have won again, call 2";
        StartApp.await(() -> StartApp.lastSms().startsWith(text));
        assertTrue(StartApp.lastSms(), StartApp.lastSms().startsWith(text));
        assertEquals("12321", Shadows.shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(compose.isFinishing());
        assertNull(Shadows.shadowOf(compose).getNextStartedActivity()); // exit_on_sent: no conversation
    }

    @Test
    public void tappedSpamOpensItsViewerWhichDeletesIt() {
        StartApp.tapRow(activity.listView, 0);
        Intent shown = Shadows.shadowOf(activity).getNextStartedActivity();
        SpamSmsActivity viewer = Robolectric.buildActivity(SpamSmsActivity.class, shown).setup().get();
        StartApp.settle();
        List<String> texts = StartApp.texts(viewer.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("13700001111") && texts.contains("You have won again, call 2"));
        Shadows.shadowOf(viewer).clickMenuItem(1); // delete
        confirm();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(viewer).getResultCode());
        assertEquals(2, SpamInterceptTest.spamLogNewestFirst(app).size());
        Shadows.shadowOf(activity).receiveResult(shown, Activity.RESULT_OK, null);
        StartApp.settle();
        assertFalse(StartApp.texts(StartApp.row(activity.listView, 0)).contains("You have won again, call 2"));
    }

    @Test
    public void ruleUpdateOfflineOffersTheNetworkSettings() {
        StandInServer.clearReceived();
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Shadows.shadowOf(activity).clickMenuItem(5);
        StartApp.settle();
        assertEquals(app.getString(2131362285), message());
        confirm();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(StandInServer.received("rules.example", "/kinghelper/index.ini").isEmpty());
    }
}
