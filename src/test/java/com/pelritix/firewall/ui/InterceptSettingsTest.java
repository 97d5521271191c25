package com.pelritix.firewall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.service.SpamInterceptTest;
import host.Host;
import host.StandInServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import unnamed.FirewallRules;

/** Intercept settings (spam list menu 2): the on/off switch and the intercept mode take effect on incoming SMS. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InterceptSettingsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.register();
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        FirewallRules.open(app);
        FirewallRules.addRule(FirewallRules.TYPE_BLACK, "13911112222", "Pest", 1);
        FirewallRules.close();
    }

    /** Opens a settings screen, taps a row, and closes the screen (which saves). */
    private void tapAndClose(Class<? extends Activity> screen, int row) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
        StartApp.settle();
        StartApp.tapRow(StartApp.first(c.get().getWindow().getDecorView(), ListView.class), row);
        c.pause().stop().destroy();
        StartApp.settle();
    }

    private void receive(String address, String body) {
        app.sendOrderedBroadcast(Host.smsReceived(address, body), null);
        StartApp.settle();
    }

    @Test
    public void switchedOffTheFirewallLetsBlackListedSendersThrough() {
        tapAndClose(InterceptSettings.class, 0);
        receive("13911112222", "Still here");
        assertTrue(SpamInterceptTest.spamLogNewestFirst(app).isEmpty());
        assertEquals(List.of("13911112222: Still here"), SpamInterceptTest.inbox(app));
    }

    @Test
    public void blackListModeSkipsTheRuleLibrary() {
        tapAndClose(InterceptModeSettings.class, 1);
        receive("13700001111", "Congratulations, you have won a car");
        receive("13911112222", "Buy cheap watches");
        assertEquals(List.of("13911112222: Buy cheap watches"), SpamInterceptTest.spamLogNewestFirst(app));
        assertEquals(List.of("13700001111: Congratulations, you have won a car"), SpamInterceptTest.inbox(app));
    }

    @Test
    public void blackListAndStrangerModeBlocksUnknownSendersOnly() {
        Host.contacts.addContact("Li Lei", "13800138000");
        tapAndClose(InterceptModeSettings.class, 2);
        receive("13800138000", "Dinner at seven?");
        receive("13700005555", "Who am I");
        assertEquals(List.of("13700005555: Who am I"), SpamInterceptTest.spamLogNewestFirst(app));
        assertEquals(List.of("13800138000: Dinner at seven?"), SpamInterceptTest.inbox(app));
    }
}
