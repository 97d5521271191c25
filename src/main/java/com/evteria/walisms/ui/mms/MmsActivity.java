/*
 * Shows one stored multimedia message in an MmsView and lets the user delete it. onCreate builds
 * the view and themes it from the saved style, then reads the message id, lock flag and content
 * location from the intent and loads the message. The options menu opens a confirmation dialog
 * whose positive button calls back into onClick, which deletes the message's provider row and
 * closes the activity.
 */
package com.evteria.walisms.ui.mms;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evteria.mms.ui.MmsView;
import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;

import unnamed.DrawableCache;
import unnamed.SdkVersion;
import unnamed.ThemeManager;
import android.provider.Telephony;

public class MmsActivity extends BaseActivity 
    implements DialogInterface.OnClickListener 
{
    
    private MmsView mmsView;
    /**
     * Filled from intent extras in onCreate: messageId defaults to -1, locked defaults to false,
     * and contentLocation is null when its extra is absent.
     */
    private int messageId;
    private boolean locked;
    private String contentLocation;
    
    /**
     * Picks the background drawable and secondary text color from the stored "style" preference,
     * which defaults to 2. Values 0 to 2 use bundled resources through the drawable cache. Value 3
     * loads the theme package named by the "theme_package_name" preference and takes its "bg_main"
     * drawable and "sms_list_name" color. Any other value leaves the view untouched.
     */
    private void applyTheme() {
        DrawableCache cache = DrawableCache.getInstance();
        int theme = PreferenceStore.getInstance(this).getInt(
                "style", 2);
        Resources resources = getResources();
        switch (theme) {
            case 0:
                mmsView.setBackgroundDrawable(cache.getDrawable(this, 2130837565));
                mmsView.setTextColor2(resources.getColor(2131230724));
                break;
            case 1: 
                mmsView.setBackgroundDrawable(cache.getDrawable(this, 2130837566));
                mmsView.setTextColor2(resources.getColor(2131230751));
                break;
            case 2: 
                mmsView.setBackgroundDrawable(cache.getDrawable(this, 2130837564));
                mmsView.setTextColor2(resources.getColor(2131230781));
                break;
            case 3: {
                    String themeName = PreferenceStore.getInstance(this).getString(
                            "theme_package_name");
                    ThemeManager manager = ThemeManager.getInstance(this);
                    manager.loadThemePackage(themeName);
                    mmsView.setBackgroundDrawable(manager.getDrawable("bg_main"));
                    mmsView.setTextColor2(manager.getColor("sms_list_name"));
                    break;
                }
        }
    }
    
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is handled; the negative button in onOptionsItemSelected has no
        // listener and just dismisses the dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The row is addressed by appending messageId to Telephony.Mms.CONTENT_URI. With
                // the -1 default the URI ends in /-1.
                Uri uri = ContentUris.withAppendedId(
                        Telephony.Mms.CONTENT_URI, messageId);
                getContentResolver().delete(uri, null, null);
                // The activity closes right after the delete because the message it was showing no
                // longer exists.
                finish();
                break;
        }
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create the message view
        mmsView = new MmsView(this, SdkVersion.getLevel());
        // applyTheme works on mmsView, so it has to run after the view is constructed and before
        // the view is placed.
        applyTheme();
        // Configure base activity
        paddingTop = 5;
        paddingBottom = 5;
        setPaddedContent(mmsView);
        // Get data associated with intent
        Intent intent = getIntent();
        messageId = (int)intent.getLongExtra(
                "cn.com.evteria.walisms.ui.MmsActivity", -1);
        locked = intent.getBooleanExtra(
                "cn.com.evteria.walisms.ui.mms_locked", false);
        contentLocation = intent.getStringExtra(
                "cn.com.evteria.walisms.ui.content_location");
        // Load the message
        mmsView.postText(contentLocation);
        mmsView.loadParts(messageId);
        setContentView(mmsView);        
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST is the id of the only item, and onOptionsItemSelected matches the same id.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, 2131362295)
            .setIcon(2130837721);
        return super.onCreateOptionsMenu(menu);
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(2131361953);
                builder.setCancelable(true);
                builder.setPositiveButton(2131361962, this);
                builder.setNegativeButton(2131361963, null);
                // The lock flag only changes the wording of the confirmation; confirming deletes
                // the row in either case.
                if (locked) {
                    builder.setMessage(2131362297);
                } else {
                    builder.setMessage(2131362296);
                }
                builder.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
