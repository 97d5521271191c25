package com.evteria.walisms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.evteria.walisms.R;
import cn.com.evteria.walisms.StartApp;
import com.evteria.walisms.settings.FeedbackActivity;
import host.Host;
import host.StandInServer;

import java.util.List;

import org.junit.After;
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

/** The More screen (SmsActivity menu): update check, feedback, share and the web page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MoreActivityTest {

    private Application app;
    private MoreActivity more;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        StandInServer.clearReceived();
        app = RuntimeEnvironment.getApplication();
        more = Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().get();
        StartApp.settle();
    }

    @After
    public void tearDown() {
        StandInServer.offerClientVersion(null);
    }

    /** Taps the entry with the given menu id on a list screen and returns the activity it started. */
    static Intent tap(Activity screen, long id) {
        ListView list = StartApp.first(screen.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                StartApp.tapRow(list, i);
                return Shadows.shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + id);
    }

    @Test
    public void updateCheckWhenUpToDate() {
        tap(more, 6);
        StartApp.await(() -> app.getString(2131362013).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(2131362013), ShadowToast.getTextOfLatestToast());
        List<StandInServer.Received> asked = StandInServer.received("upgrade.example", "/osscontrol/upgrade.htm");
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).text().contains("<ClientVersion>ANDROIDWLDX_3.8.0</ClientVersion>"));
    }

    @Test
    public void updateCheckOffersANewerVersionAndOpensItsDownload() {
        StandInServer.offerClientVersion("ANDROIDWLDX_3.9.1");
        Intent offer = tap(more, 6);
        if (offer == null) {
            StartApp.await(() -> Shadows.shadowOf(more).peekNextStartedActivity() != null);
            offer = Shadows.shadowOf(more).getNextStartedActivity();
        }
        assertEquals(QUpdateDialog.class.getName(), offer.getComponent().getClassName());
        QUpdateDialog dialog = Robolectric.buildActivity(QUpdateDialog.class, offer).setup().get();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        String message = Shadows.shadowOf(shown).getMessage().toString();
        assertTrue(message, message.contains("3.9.1") && message.contains("Version 3.9.1 is available (you have 3.8.0)."));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        Intent download = Shadows.shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://downloads.example/sms/client_3_9_1.apk", download.getDataString());
    }

    @Test
    public void feedbackRegistersThenReachesTheServer() {
        Intent open = tap(more, 3);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_input)).setText("Please add dark mode");
        ((EditText) feedback.findViewById(R.id.edt_contract)).setText("13800001111");
        feedback.findViewById(R.id.btn_submit).performClick();
        StartApp.await(() -> StandInServer.received("smsp.example", "/smspcontrol/ls.htm").size() >= 2);
        List<StandInServer.Received> sent = StandInServer.received("smsp.example", "/smspcontrol/ls.htm");
        assertTrue(sent.get(0).text().contains("<MsgType>1</MsgType>"));
        String body = sent.get(1).text();
        assertTrue(body, body.contains("<MsgType>3</MsgType>") && body.contains("Please add dark mode")
                && body.contains("13800001111") && body.contains("<UID>"));
        assertNotNull(PreferenceStore.getInstance(app).getString("UID"));
    }

    @Test
    public void shareOpensTheShareTargetsAndWebLoadsTheUpdatePage() {
        Intent share = tap(more, 7);
        ShareSmsActivity targets = Robolectric.buildActivity(ShareSmsActivity.class, share).setup().get();
        Intent renren = tap(targets, 3);
        assertEquals(Intent.ACTION_VIEW, renren.getAction());
        assertTrue(renren.getDataString(), renren.getDataString().startsWith("http://share.renren.com/share/buttonshare.do?link="));
        Intent sms = tap(targets, 0);
        assertEquals(app.getString(R.string.share_text), sms.getStringExtra("cn.com.evteria.walisms.sms_body"));

        Intent web = tap(more, 2);
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        StartApp.settle();
        android.webkit.WebView view = StartApp.first(page.getWindow().getDecorView(), android.webkit.WebView.class);
        assertEquals("http://update.example/common/prog/android_update.html", Shadows.shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void withoutANetworkTheUpdateCheckOffersTheWirelessSettings() {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        tap(more, 6);
        StartApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS,
                Shadows.shadowOf(more).getNextStartedActivity().getAction());
        assertTrue(StandInServer.received("upgrade.example", "/").isEmpty());
    }
}
