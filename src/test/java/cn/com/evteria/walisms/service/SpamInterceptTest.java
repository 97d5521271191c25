package cn.com.evteria.walisms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.com.evteria.walisms.StartApp;
import host.Host;
import host.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

import unnamed.FirewallRules;
import unnamed.SmsDao;

/** An incoming SMS meets the firewall: PrivilegedSmsReceiver (SMS_RECEIVED) -> SmsInterceptor. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpamInterceptTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.register();
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        FirewallRules.open(app);
        FirewallRules.addRule(FirewallRules.TYPE_BLACK, "13911112222", "Pest", 1);
        FirewallRules.addRule(FirewallRules.TYPE_WHITE, "13833334444", "Friend", 1);
        FirewallRules.close();
    }

    private void receive(String address, String body) {
        app.sendOrderedBroadcast(Host.smsReceived(address, body), null);
        StartApp.settle();
    }

    /** "address: body" of each row. */
    static List<String> rows(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndexOrThrow("address")) + ": " + c.getString(c.getColumnIndexOrThrow("body")));
        }
        c.close();
        return out;
    }

    public static List<String> inbox(Context context) {
        return rows(context.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, "date"));
    }

    static List<String> spamLog(Context context) {
        return spamLog(context, "date");
    }

    /** The spam log as the spam list orders it. */
    public static List<String> spamLogNewestFirst(Context context) {
        return spamLog(context, "date DESC");
    }

    private static List<String> spamLog(Context context, String order) {
        SmsDao.open(context);
        List<String> rows = rows(SmsDao.query(null, null, null, null, null, order));
        SmsDao.close();
        return rows;
    }

    @Test
    public void blackListedSenderGoesToSpamLogNotInbox() {
        receive("13911112222", "Buy cheap watches");
        assertEquals(List.of("13911112222: Buy cheap watches"), spamLog(app));
        assertTrue(inbox(app).isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("spam notice", Shadows.shadowOf(nm).getNotification(138001390));
    }

    @Test
    public void ruleLibraryBlocksKeywordsButWhiteListAndPlainMessagesPass() {
        receive("13700001111", "Congratulations, you have won a car! Call now");
        receive("10659876543", "Weekly deals");
        receive("13833334444", "Ha, you have won the bet");
        receive("13700002222", "See you at lunch");
        assertEquals(List.of("13700001111: Congratulations, you have won a car! Call now",
                "10659876543: Weekly deals"), spamLog(app));
        assertEquals(List.of("13833334444: Ha, you have won the bet", "13700002222: See you at lunch"), inbox(app));
    }

    @Test
    public void sendersAreMatchedInListFormButCallingCardSendersAlwaysPass() {
        receive("+8613911112222", "From abroad");
        receive("1252013911112222", "Through 12520");
        assertEquals(List.of("+8613911112222: From abroad"), spamLog(app));
        assertEquals(List.of("1252013911112222: Through 12520"), inbox(app));
    }
}
