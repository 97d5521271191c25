/*
 * Lists the style rows whose package_install_status is not 16 and seeds the style provider with
 * built-in and downloadable theme rows. On first creation, when insert_local_theme is unset, it
 * clears the stored update time and cached style images, bulk-inserts three default rows and
 * forces a style download. On a later creation it runs insertLocalThemes once, guarded by
 * update_local_theme. onResume refreshes the list after a flag, a finished download request or a
 * history hit; otherwise it replays a deferred action from stateFlags. Dialog clicks are routed by
 * stateFlags to a URL, a market search, the parent's applyStyle or the wireless settings.
 */
package com.evteria.walisms.theme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

import cn.com.evteria.walisms.provider.ProviderContracts.StyleColumns;
import unnamed.AppUtils;
import unnamed.BytesCodec;
import unnamed.DateUtils;
import unnamed.FileUtils;

public class SelectThemeActivity extends ThemeCommonActivity implements
        DialogInterface.OnKeyListener {

    /**
     * Set by setRefreshPending and consumed by takeRefreshPending, refreshList or onResume.
     */
    private boolean refreshPending;
    /**
     * Set when onCreate starts a download, so the next onResume reloads the list once.
     */
    private boolean updateReloadPending;

    /**
     * Each of the four blocks has its own try, so a provider error in one is swallowed and the
     * rest still run. The first two replace local rows (status 48, image already downloaded). The
     * last two add downloadable rows whose status comes from the installed package level, falling
     * back to 0.
     */
    private void insertLocalThemes() {
        try {
            // Deletes by both theme_id and image_name, so an older row found by either key is
            // removed before the new one is inserted.
            resolver.delete(StyleColumns.CONTENT_URI,
                    "theme_id=0", null);
            resolver.delete(StyleColumns.CONTENT_URI,
                    "image_name= 'style_Bamboo.png'", null);
            ContentValues values = new ContentValues();
            values.put("theme_id", 0);
            values.put("package_install_status", 48);
            values.put("image_download", true);
            values.put("local", true);
            // package_name, package_url and image_url are stored as BytesCodec-encoded bytes of
            // the plain strings.
            values.put("package_name", BytesCodec.encode("cn.com.evteria.walisms.theme.bamboo".getBytes()));
            values.put("name",
                    getString(2131361937));
            resolver.insert(StyleColumns.CONTENT_URI, values);
        } catch (Exception e) {
        }
        try {
            resolver.delete(StyleColumns.CONTENT_URI,
                    "theme_id=2", null);
            resolver.delete(StyleColumns.CONTENT_URI,
                    "image_name= 'new_style_Spacecraft.png'", null);
            ContentValues values = new ContentValues();
            values.put("theme_id", 2);
            values.put("package_install_status", 48);
            values.put("image_download", true);
            values.put("local", true);
            values.put("package_name", BytesCodec.encode("cn.com.evteria.walisms.theme.spacecraft".getBytes()));
            values.put("name",
                    getString(2131361939));
            resolver.insert(StyleColumns.CONTENT_URI, values);
        } catch (Exception e) {
        }
        try {
            ContentValues values = new ContentValues();
            values.put("theme_id", 3);
            values.put("package_name", BytesCodec.encode("cn.com.evteria.walisms.theme.brown".getBytes()));
            values.put("package_url", BytesCodec.encode("http://ota.themes.example/sms/ThemeBrown_2_0_0.apk".getBytes()));
            values.put("package_size", 90822);
            values.put("local", false);
            values.put("name", "棕色主题");
            values.put("update_time", 1321609319504L);
            values.put("image_size", 0);
            // Stored as whatever AppUtils.getPackageVersionLevel returns for the package, with 0
            // passed as the fallback value.
            values.put(
                    "package_install_status",
                    AppUtils.getPackageVersionLevel(
                            activityContext, "cn.com.evteria.walisms.theme.brown",
                            0));
            values.put("image_name", "new_style_brown.png");
            // With image_download false these rows fail the list query's image_download=1 filter,
            // but they are still counted, so emptyView stays visible until their images are marked
            // downloaded.
            values.put("image_download", false);
            values.put("image_url", BytesCodec.encode("http://ota.images.example/sms/new_style_brown.png".getBytes()));
            resolver.insert(StyleColumns.CONTENT_URI, values);
        } catch (Exception e) {
        }
        try {
            ContentValues values = new ContentValues();
            values.put("theme_id", 3);
            values.put("package_name", BytesCodec.encode("cn.com.evteria.walisms.theme.green".getBytes()));
            values.put("package_url", BytesCodec.encode("http://ota.themes.example/sms/ThemeGreen_2_0_0.apk".getBytes()));
            values.put("package_size", 125118);
            values.put("local", false);
            values.put("name", "绿野仙踪");
            values.put("update_time", 1321609319504L);
            values.put("image_size", 0);
            values.put(
                    "package_install_status",
                    AppUtils.getPackageVersionLevel(
                            activityContext, "cn.com.evteria.walisms.theme.green",
                            0));
            values.put("image_name", "new_style_green.png");
            values.put("image_download", false);
            values.put("image_url", BytesCodec.encode("http://ota.images.example/sms/new_style_green.png".getBytes()));
            resolver.insert(StyleColumns.CONTENT_URI, values);
        } catch (Exception e) {
        }
    }

    private boolean isThemeCheckStale() {
        String checkTime = prefs
                .getString("theme_check_time");
        // Stale when no check time is stored, or when the stored one differs from
        // this.checkTime, ignoring case.
        return checkTime == null || !checkTime.equalsIgnoreCase(this.checkTime);
    }

    /**
     * Inserts rows with theme_id 0, 1 and 2 in one bulkInsert without deleting first; any
     * exception, including from getString, drops all three rows silently.
     */
    private void insertDefaultThemes() {
        try {
            ContentValues[] values = new ContentValues[3];
            values[0] = new ContentValues();
            values[0].put("theme_id", 0);
            values[0].put("package_name", BytesCodec.encode("cn.com.evteria.walisms.theme.bamboo".getBytes()));
            values[0].put("package_install_status", 48);
            values[0].put("image_download", true);
            values[0].put("name",
                    getString(2131361937));
            values[0].put("local", true);

            values[1] = new ContentValues();
            values[1].put("theme_id", 1);
            values[1].put("package_name", BytesCodec.encode("cn.com.evteria.walisms.theme.summer".getBytes()));
            values[1].put("package_install_status", 48);
            values[1].put("image_download", true);
            values[1].put("name",
                    getString(2131361938));
            values[1].put("local", true);

            values[2] = new ContentValues();
            values[2].put("theme_id", 2);
            values[2].put("package_name", BytesCodec.encode("cn.com.evteria.walisms.theme.spacecraft".getBytes()));
            values[2].put("package_install_status", 48);
            values[2].put("image_download", true);
            values[2].put("name",
                    getString(2131361939));
            values[2].put("local", true);

            resolver.bulkInsert(StyleColumns.CONTENT_URI, values);
        } catch (Exception e) {
        }
    }

    @Override
    public void refreshList() {
        // Unlike the browser tab, this leaves the empty scroll and grid visibility alone and only
        // toggles emptyView.
        refreshPending = false;
        count = 0;
        Cursor cursor = resolver.query(StyleColumns.CONTENT_URI,
                new String[] { "COUNT(*)" }, "package_install_status != 16",
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        Cursor listCursor = resolver.query(StyleColumns.CONTENT_URI,
                themeColumns,
                "image_download=1 and package_install_status != 16", null,
                "data1 desc, update_time desc");
        // emptyView is hidden only when the count of all non-16 rows equals the downloaded rows
        // returned; for example, 5 versus 5 hides it, 5 versus 4 shows it.
        if (listCursor != null && count == listCursor.getCount()) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        adapter.changeCursor(listCursor);
    }

    @Override
    public void setRefreshPending() {
        refreshPending = true;
    }

    @Override
    public boolean takeRefreshPending() {
        boolean fresh = false;
        if (refreshPending) {
            refreshPending = false;
            fresh = true;
        }
        return fresh;
    }

    @Override
    public String getActivityTag() {
        return "SelectThemeActivity";
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (stateFlags) {
            case 16:
                if (isPremium) {
                    if (which >= 0) {
                        checkedItem = which;
                    } else if (-1 == which) {
                        if (1 == checkedItem) {
                            openUrl(selectedUrl);
                        } else if (checkedItem == 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://search?q=pname:"
                                    + this.selectedPackage));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;
            // In state 14 the positive button asks the parent to apply the style; the instanceof
            // test also covers a null parent.
            case 14:
                if (-1 == which) {
                    Activity activity = getParent();
                    if (activity != null
                            && activity instanceof ThemeTabActivity) {
                        ((ThemeTabActivity) activity).applyStyle();
                    }
                }
                break;
            case 2:
            case 17:
                if (-1 == which) {
                    startActivity(new Intent(
                            "android.settings.WIRELESS_SETTINGS"));
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only a view whose id is -10 starts the sync.
            case -10:
                loadUninstalledThemes();
                break;
            default:
                break;
        }
    }

    public void loadUninstalledThemes() {
        syncWithServer("package_install_status != 16");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean insert = prefs.getBoolean(
                "insert_local_theme", false);
        boolean isInternal = getIntent().getBooleanExtra(
                "cn.com.evteria.walisms.internal", false);
        // First run: forceUpdate guarantees the download branch below runs, and the stored update
        // time is removed so the download starts from the earliest formatted date.
        if (!insert) {
            forceUpdate = true;
            prefs.remove("theme_update_time");
            // Deletes cached style images under the app files directory before the defaults are
            // reinserted.
            FileUtils.clearDirectory(this.getFilesDir().getAbsolutePath()
                    + "/styleimage/");
            insertDefaultThemes();
            prefs.putString("insert_local_theme", "true");
            // Shows the freshly inserted defaults at once, before the download completes.
            refreshList();
        } else if (!prefs.getBoolean(
                "update_local_theme", false)) {
            insertLocalThemes();
            prefs.putString("update_local_theme", "true");
        }
        // Downloads when forced or when the stored check time is stale; otherwise the list is
        // simply refreshed.
        if (forceUpdate || isThemeCheckStale()) {
            updateReloadPending = true;
            String lastTime = prefs
                    .getString("theme_update_time");
            if (lastTime == null) {
                // No stored update time yet: request everything since the earliest date
                @SuppressWarnings("deprecation")
                String nowTime = DateUtils.formatDateTime(new Date(0, 0, 0, 0,
                        0, 0));
                downloadStyle(nowTime, "0", "6");
            } else {
                downloadStyle(lastTime, "0", "6");
            }
        } else {
            refreshList();
        }
        // Sent only when the intent lacks the internal extra and the uiHandler is still set.
        if (!isInternal && this.uiHandler != null) {
            // Message 20488 goes to the handler inherited from the common base activity.
            uiHandler.sendEmptyMessage(20488);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Preferences are saved before the reference is dropped, since prefs is nulled right
        // after.
        prefs.save();
        uiHandler = null;
        prefs = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Priority order is explicit refresh, then post-download reload, then history hit, then
        // deferred action; each earlier branch leaves stateFlags for a later resume.
        if (refreshPending) {
            refreshPending = false;
            refreshList();
        } else if (updateReloadPending) {
            updateReloadPending = false;
            refreshList();
        } else if (((ThemeTabActivity) getParent()).isInHistory("SelectThemeActivity")) {
            refreshList();
        } else if (stateFlags != -1) {
            if (isSignedOut()) {
                switch (stateFlags) {
                    case 2:
                        String lastTime = prefs
                                .getString("theme_update_time");
                        if (lastTime == null) {
                            @SuppressWarnings("deprecation")
                            String nowTime = DateUtils.formatDateTime(new Date(
                                    0, 0, 0, 0, 0, 0));
                            downloadStyle(nowTime, "0", "6");
                        } else {
                            downloadStyle(lastTime, "0", "6");
                        }
                        break;
                    // Case 17 falls into default, which only breaks.
                    case 17:
                        loadUninstalledThemes();
                    default:
                        break;
                }
            }
            // Cleared whether or not isSignedOut() allowed the action, so a deferred action never
            // survives to a later resume.
            stateFlags = -1;
        }
    }
}
