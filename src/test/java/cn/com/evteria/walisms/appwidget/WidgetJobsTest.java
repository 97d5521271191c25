package cn.com.evteria.walisms.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.walisms.SmsActivity;
import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.service.WaliSmsService;

import com.evteria.walisms.search.SearchMethodActivity;
import com.evteria.walisms.settings.QSettingsActivity;
import com.evteria.walisms.theme.ThemeTabActivity;
import com.evteria.walisms.ui.PreferenceStore;

import host.Host;
import host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The two home-screen widgets: what their broadcasts redraw and what their buttons open. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WidgetJobsTest {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        Host.telephony.receiveSms("10086", "Your balance is 12.50", System.currentTimeMillis());
        Host.telephony.receiveSms("13800138000", "Dinner at seven?", System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        StartApp.settle();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private Intent clickOpens(View view) {
        assertTrue(view.performClick());
        StartApp.settle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    private static Bitmap badge(View view) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(0x7f0d001d)).getDrawable()).getBitmap();
    }

    private static boolean shows(int drawable, View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void statusWidgetRedrawsOnUnreadCountAndOpensTheList() {
        int id = widgets.createWidget(StatusWidget.class, 0x7f030005);
        Bitmap idle = badge(widgets.getViewFor(id));
        assertNotNull(idle);
        assertEquals(app.getString(0x7f0a0012),
                ((TextView) widgets.getViewFor(id).findViewById(0x7f0d001e)).getText().toString());

        // The notification service counts the unread threads and tells the widget.
        app.startService(new Intent(app, WaliSmsService.class).putExtra("method", "boot_complete"));
        StartApp.settle();
        Intent status = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("cn.com.evteria.walisms.appwidget.intent.action.STATUS_CHANGED".equals(sent.getAction())) {
                status = sent;
            }
        }
        assertNotNull(status);
        assertEquals(2, status.getIntExtra("cn.com.evteria.walisms.appwidget.statuswidget.unread_count", -1));
        assertNotSame("redrawn", idle, badge(widgets.getViewFor(id)));

        Intent open = clickOpens(widgets.getViewFor(id).findViewById(0x7f0d001d));
        assertEquals(SmsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0x30000000, open.getFlags() & 0x30000000);
    }

    @Test
    public void shortcutWidgetButtonsOpenTheirScreens() {
        int id = widgets.createWidget(ShortcutWidget.class, 0x7f030004);
        View view = widgets.getViewFor(id);
        assertEquals(SmsActivity.class.getName(), clickOpens(view.findViewById(0x7f0d0012)).getComponent().getClassName());
        Intent compose = clickOpens(view.findViewById(0x7f0d0014));
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertFalse(compose.getBooleanExtra("cn.com.evteria.walisms.internal", true));
        assertEquals(ThemeTabActivity.class.getName(), clickOpens(view.findViewById(0x7f0d0016)).getComponent().getClassName());
        assertEquals(QSettingsActivity.class.getName(), clickOpens(view.findViewById(0x7f0d0018)).getComponent().getClassName());
        assertEquals(SearchMethodActivity.class.getName(), clickOpens(view.findViewById(0x7f0d001a)).getComponent().getClassName());
    }

    @Test
    public void shortcutWidgetTtsButtonTogglesSpeechAndFollowsTheSetting() {
        int id = widgets.createWidget(ShortcutWidget.class, 0x7f030004);
        assertTrue(widgets.getViewFor(id).findViewById(0x7f0d001c).performClick());
        StartApp.settle();
        assertTrue(PreferenceStore.getInstance(app).getBoolean("tts_switch", false));
        assertEquals(app.getString(0x7f0a01e1), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(0x7f02012f, widgets.getViewFor(id).findViewById(0x7f0d001c)));

        assertTrue(widgets.getViewFor(id).findViewById(0x7f0d001c).performClick());
        StartApp.settle();
        assertFalse(PreferenceStore.getInstance(app).getBoolean("tts_switch", true));
        assertTrue(shows(0x7f02012e, widgets.getViewFor(id).findViewById(0x7f0d001c)));
        assertEquals(app.getString(0x7f0a01e2), ShadowToast.getTextOfLatestToast());

        // The notification settings screen announces a changed speech setting.
        app.sendBroadcast(new Intent("cn.com.evteria.walisms.appwidget.TTS_STATUS_CHANGE")
                .putExtra("cn.com.evteria.walisms.appwidget.tts_state", true));
        StartApp.settle();
        assertTrue(shows(0x7f02012f, widgets.getViewFor(id).findViewById(0x7f0d001c)));
    }
}
