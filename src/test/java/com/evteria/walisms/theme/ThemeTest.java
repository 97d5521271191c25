package com.evteria.walisms.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.provider.ProviderContracts;
import com.evteria.walisms.ui.PreferenceStore;

import host.Host;
import host.StandInServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.BytesCodec;

/** The theme tabs: the online list fetched from the theme server, and applying a built-in style. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // theme previews are decoded from their files as in the start runner
public class ThemeTest {

    private Application app;
    private ThemeTabActivity tabs;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        StandInServer.clearReceived();
        app = RuntimeEnvironment.getApplication();
        tabs = Robolectric.buildActivity(ThemeTabActivity.class, new Intent(app, ThemeTabActivity.class)).setup().get();
    }

    /** Builds a tab's activity inside the tab host (Robolectric's LocalActivityManager starts none). */
    private <T extends Activity> T tab(Class<T> child) {
        ActivityController<T> c = Robolectric.buildActivity(child, new Intent(tabs, child));
        shadowOf(c.get()).setParent(tabs);
        T activity = c.setup().get();
        StartApp.settle();
        return activity;
    }


    private static int row(AbsListView list, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (StartApp.texts(a.getView(i, null, list)).contains(text)) return i;
        }
        throw new AssertionError(text + " not listed in " + a.getCount() + " rows");
    }

    @Test
    public void onlineThemesAreFetchedFromTheServerAndListedForDownload() {
        SelectThemeActivity select = tab(SelectThemeActivity.class);
        assertFalse(StandInServer.received("theme.example", "/smspcontrol/ls.htm").isEmpty());
        Set<String> packages = new HashSet<>();
        try (Cursor c = app.getContentResolver().query(ProviderContracts.StyleColumns.CONTENT_URI,
                new String[] {"package_name"}, null, null, null)) {
            while (c.moveToNext()) packages.add(new String(BytesCodec.decode(c.getBlob(0))));
        }
        assertTrue(packages.toString(), packages.contains("cn.com.evteria.walisms.theme.brown"));
        assertTrue(packages.contains("cn.com.evteria.walisms.theme.green"));

        BrowserThemeActivity browser = tab(BrowserThemeActivity.class);
        // The loading row fetches the missing previews; then the themes are listed.
        browser.findViewById(-10).performClick();
        StartApp.settle();
        AbsListView list = StartApp.first(browser.getWindow().getDecorView(), AbsListView.class);
        int brown = row(list, "Brown");
        row(list, "Green");
        // Not installed: tapping offers the download, which opens the theme's APK address.
        list.performItemClick(list.getAdapter().getView(brown, null, list), brown, list.getAdapter().getItemId(brown));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://ota.themes.example/sms/ThemeBrown_2_0_0.apk", download.getDataString());

        // Updated again, the list is found up to date.
        select.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(52));
        StartApp.settle();
        assertEquals(app.getString(2131361853), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingABuiltInStyleStoresIt() {
        SelectThemeActivity select = tab(SelectThemeActivity.class);
        AbsListView list = StartApp.first(select.getWindow().getDecorView(), AbsListView.class);
        int summer = row(list, select.getString(2131361938));
        list.performItemClick(list.getAdapter().getView(summer, null, list), summer, list.getAdapter().getItemId(summer));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, PreferenceStore.getInstance(app).getInt("style", 2));
        assertTrue(select.isFinishing());
    }

    @Test
    public void anInstalledThemePackageIsApplied() {
        android.content.pm.PackageInfo theme = new android.content.pm.PackageInfo();
        theme.packageName = "cn.com.evteria.walisms.theme.green";
        theme.versionName = "2.0.0";
        theme.versionCode = 20;
        theme.applicationInfo = new android.content.pm.ApplicationInfo();
        theme.applicationInfo.packageName = theme.packageName;
        shadowOf(app.getPackageManager()).installPackage(theme);

        SelectThemeActivity select = tab(SelectThemeActivity.class);
        select.findViewById(-10).performClick();
        StartApp.settle();
        AbsListView list = StartApp.first(select.getWindow().getDecorView(), AbsListView.class);
        int green = row(list, "Green");
        list.performItemClick(list.getAdapter().getView(green, null, list), green, list.getAdapter().getItemId(green));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        assertEquals(3, prefs.getInt("style", 2));
        assertEquals("cn.com.evteria.walisms.theme.green", prefs.getString("theme_package_name"));
        assertTrue(select.isFinishing());
    }
}
