/*
 * Lists the style rows whose package_install_status is 16 and switches between an empty-state
 * scroll view and the grid. It also handles dialog buttons and a view click that start a server
 * sync. onCreate fills the list once. onResume refills it when a refresh was flagged or the parent
 * ThemeTabActivity reports this tag in its history. Otherwise onResume replays a deferred action
 * held in stateFlags (2 downloads style data, 17 syncs), but only when isSignedOut() returns true.
 */
package com.evteria.walisms.theme;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

import cn.com.evteria.walisms.provider.ProviderContracts.StyleColumns;
import unnamed.DateUtils;

public class BrowserThemeActivity extends ThemeCommonActivity implements
        View.OnClickListener {

    /**
     * Set by setRefreshPending; cleared by refreshList, by takeRefreshPending and by onResume
     * before it refreshes.
     */
    private boolean refreshPending;

    @Override
    public void refreshList() {
        refreshPending = false;
        count = 0;
        // Counts every matching row, downloaded image or not; a null or empty cursor leaves count
        // at 0.
        Cursor cursor = resolver.query(StyleColumns.CONTENT_URI,
                new String[] { "COUNT(*)" }, "package_install_status = 16",
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        if (count == 0) {
            emptyScroll.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
        } else {
            emptyScroll.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }
        Cursor listCursor = resolver.query(StyleColumns.CONTENT_URI,
                themeColumns,
                "image_download=1 and package_install_status = 16", null,
                "update_time desc");
        // emptyView is hidden only when every counted row also has image_download=1; for example,
        // 5 matching rows with 3 downloaded gives 5 != 3, so emptyView stays visible, and a null
        // cursor leaves it visible too.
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
        // Returns true at most once per setRefreshPending call, because the flag is reset as it is
        // read.
        boolean fresh = false;
        if (refreshPending) {
            refreshPending = false;
            fresh = true;
        }
        return fresh;
    }

    @Override
    public String getActivityTag() {
        return "BrowserThemeActivity";
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A which of 0 or more is a list item index and only records checkedItem; -1 is
        // DialogInterface.BUTTON_POSITIVE and acts on the recorded item: 1 opens selectedUrl, 0
        // opens a market search for selectedPackage, and a failed start is ignored.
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
            case 2:
            case 17:
                // For states 2 and 17 the positive button opens the system wireless settings.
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
            // Only a view whose id is -10 starts the sync; any other id is ignored.
            case -10:
                loadInstalledThemes();
                break;
            default:
                break;
        }
    }

    public void loadInstalledThemes() {
        syncWithServer("package_install_status = 16");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy so this activity no longer holds the handler or the
        // preferences.
        uiHandler = null;
        prefs = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks run in order, so a pending refresh or a history hit takes precedence and leaves
        // stateFlags untouched for a later resume.
        if (refreshPending) {
            refreshPending = false;
            refreshList();
        } else if (((ThemeTabActivity) getParent()).isInHistory("BrowserThemeActivity")) {
            refreshList();
        } else if (stateFlags != -1) {
            if (isSignedOut()) {
                int action = stateFlags;
                switch (action) {
                    case 2:
                        // Resumes from the stored update time, or from a formatted Date(0, 0, 0,
                        // ...) when none is stored.
                        String lastTime = prefs
                                .getString("theme_update_time");
                        if (lastTime == null) {
                            // No stored update time yet: request everything since the earliest date
                            @SuppressWarnings("deprecation")
                            String nowTime = DateUtils.formatDateTime(new Date(
                                    0, 0, 0, 0, 0, 0));
                            downloadStyle(nowTime, "0", "6");
                        } else {
                            downloadStyle(lastTime, "0", "6");
                        }
                        break;
                    // Case 17 falls into default, which only breaks, so no other action follows
                    // the sync.
                    case 17:
                        loadInstalledThemes();
                    default:
                        break;
                }
            }
            // Cleared even when isSignedOut() is false, so a deferred action runs at most once and
            // is dropped if it cannot run now.
            stateFlags = -1;
        }
    }
}
