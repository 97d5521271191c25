/*
 * Builds the top-level settings list and acts on each entry: some entries open other settings
 * activities, and others show a dialog whose result is written through themeManager. onItemClick
 * stores the chosen entry code in pendingStyle. onClick is the listener for those dialogs, and it
 * switches on the same field to decide which setting a click belongs to. The GIF and emoji
 * features need separate plugin packages; when one is missing, the user is offered a market search
 * or a direct download. For GIFs, a package-added receiver is also registered. finish starts or
 * stops the app's sensor monitor if "sersor_sms" has changed since creation. onDestroy saves
 * themeManager and unregisters that receiver.
 */
package com.evteria.walisms.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.evteria.walisms.WaliSmsApp;

import com.pelritix.firewall.ui.InterceptSettings;
import com.evteria.walisms.theme.ThemeTabActivity;
import com.evteria.walisms.ui.secure.SecureSettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import unnamed.AppUtils;
import unnamed.DeviceIdLists;
import unnamed.FontManager;

public class QSettingsActivity extends QBaseSettings implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Direct download locations, opened when the user chooses something other than the market
     * search in the plugin prompt.
     */
    public static final Uri gifPluginUri = Uri
            .parse("http://downloads.example/sms/GifPlugin_1_0_0.apk");
    public static final Uri emojiPluginUri = Uri
            .parse("http://downloads.example/sms/emoji_2_0_0.apk");

    /**
     * Defaults to true and is overwritten in onCreate only for flagged devices; true keeps entry 3
     * in the menu.
     */
    private boolean isSecureMode = true;
    /**
     * Set from the app's sensor-support check; true keeps entry 8 in the menu.
     */
    private boolean isPluginMode = true;
    /**
     * Value of "sersor_sms" captured in onCreate, which finish compares against the current value.
     */
    private boolean sensorSmsEnabled;

    /**
     * Entry codes in display order, matching the cases of onItemClick. menuWithoutFont drops 3,
     * menuWithoutSensor drops 8, and menuMinimal drops both.
     */
    private final int[] menuFull = new int[] { 0, 1, 2, 3, 4, 5, 6, 11, 7, 12,
            8, 9, 10 };
    private final int[] menuWithoutFont = new int[] { 0, 1, 2, 4, 5, 6, 11, 7,
            12, 8, 9, 10 };
    private final int[] menuWithoutSensor = new int[] { 0, 1, 2, 3, 4, 5, 6,
            11, 7, 12, 9, 10 };
    private final int[] menuMinimal = new int[] { 0, 1, 2, 4, 5, 6, 11, 7, 12,
            9, 10 };

    /**
     * Copies an asset of the given plugin context into this app's files
     * directory, unless the target file already exists.
     */
    public static void copyAssetToFiles(final Context context,
            final String fromFile, final String toFile, Context pluginContext) {
        // Declared outside the try block so that the catch block can delete a partly written
        // target.
        File file = null;
        try {
            file = new File(context.getFilesDir(), toFile);
            // If the target already exists, it is kept as it is and nothing is read from the
            // plugin.
            if (!file.exists()) {
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = pluginContext.getResources().getAssets()
                            .open(fromFile);
                    out = new FileOutputStream(file);

                    byte[] buffer = new byte[10 * 1024];
                    int read;
                    // Copies in 10 KB chunks until read returns -1.
                    while ((read = in.read(buffer)) > -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // The nested finally still closes the input stream if closing the output
                    // stream throws.
                    try {
                        if (out != null)
                            out.close();
                    } finally {
                        if (in != null)
                            in.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure deletes the target, including a missing asset or a null plugin context.
            // This stops a half-written file from passing the exists check on a later call.
            if (file != null)
                file.delete();
        }
    }

    private BroadcastReceiver packageReceiver;

    /**
     * Registers the package-added receiver at most once per activity. The "package" data scheme is
     * needed because package broadcasts carry a package: URI, and a filter without a scheme would
     * not match them.
     */
    final void applyTheme() {
        if (null == packageReceiver) {
            packageReceiver = new PluginInstallReceiver(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(packageReceiver, filter, null, null);
        }
    }

    @Override
    protected void initViews() {
        // Picks the menu from the two flags; for example, secure mode true with plugin mode false
        // gives menuWithoutSensor with itemsResId -5.
        titleResId = 2131361940;

        if (isSecureMode) {
            if (isPluginMode) {
                itemIds = menuFull;
                itemsResId = -1;
            } else {
                itemIds = menuWithoutSensor;
                itemsResId = -5;
            }
        } else {
            if (isPluginMode) {
                itemIds = menuWithoutFont;
                itemsResId = -3;
            } else {
                itemIds = menuMinimal;
                itemsResId = -7;
            }
        }
    }

    @Override
    public void finish() {
        // Re-reads the setting on exit and acts only if it changed: if it was enabled at creation
        // the monitor is stopped, otherwise it is started.
        boolean newState = themeManager.getBoolean("sersor_sms", false);
        if (newState != sensorSmsEnabled) {
            if (sensorSmsEnabled) {
                ((WaliSmsApp) getApplication()).stopSensorMonitor();
            } else {
                ((WaliSmsApp) getApplication()).startSensorMonitor();
            }
        }

        super.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // A non-negative item is a tapped list row, and a negative one is a button constant such
        // as BUTTON_POSITIVE.
        switch (pendingStyle) {
        case -2:
            // A row tap only remembers the choice; the positive button then acts on it. Choice 0
            // opens the market search and any other choice opens the download URI. pendingChoice
            // starts at 0 and is never reset, so pressing positive without tapping a row reuses
            // the last choice.
            if (item >= 0) {
                pendingChoice = item;
            } else if (DialogInterface.BUTTON_POSITIVE == item) {
                if (pendingChoice == 0) {
                    AppUtils.openMarketSearch(this,
                            "cn.com.evteria.walisms.plugin.emoji");
                } else {
                    AppUtils.openViewIntent(this, emojiPluginUri);
                }
            }
            break;
        case -1:
            if (item >= 0) {
                pendingChoice = item;
            } else if (DialogInterface.BUTTON_POSITIVE == item) {
                if (pendingChoice == 0) {
                    AppUtils.openMarketSearch(this,
                            "cn.com.evteria.walisms.plugin.gif");
                } else {
                    AppUtils.openViewIntent(this, gifPluginUri);
                }
            }
            break;
        case 1:
            if (item >= 0) {
                switch (item) {
                case 0: {
                    // If the GIF index file is already present, the setting is enabled at once.
                    // The dialog is dismissed here because the return skips the shared dismiss
                    // below.
                    File test = new File(getFilesDir(), "idx");
                    if (test.exists()) {
                        themeManager.putString("show_gif", "true");
                        dialog.dismiss();
                        return;
                    }

                    Context pluginContext = null;
                    try {
                        // Throws NameNotFoundException when the plugin is not installed, which
                        // leaves pluginContext null and leads to the install prompt.
                        pluginContext = context.createPackageContext(
                                "cn.com.evteria.walisms.plugin.gif",
                                Context.CONTEXT_IGNORE_SECURITY);
                    } catch (PackageManager.NameNotFoundException ex) {
                    }

                    if (pluginContext != null) {
                        copyAssetToFiles(this, "idx", "idx", pluginContext);
                        copyAssetToFiles(this, "dat", "dat", pluginContext);
                        // "show_gif" becomes true only when both copied files exist, so a failed
                        // copy leaves the setting unchanged even though the dialog closes.
                        if (new File(getFilesDir(), "idx").exists()
                                && new File(getFilesDir(), "dat").exists())
                            themeManager.putString("show_gif", "true");
                    } else {
                        // The receiver is registered before the prompt so that an install started
                        // from the prompt can be noticed.
                        applyTheme();

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                context);
                        builder.setCancelable(true);
                        builder.setTitle(2131361810);
                        builder.setMessage(2131362244);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok,
                                new GifPluginDialogListener(QSettingsActivity.this));
                        builder.show();
                    }
                    break;
                }
                case 1:
                    themeManager.putString("show_gif", "false");
                    break;
                }

                dialog.dismiss();
            }
            break;
        case 4:
            // Any button of the font-size dialog drops the preview references, so
            // onProgressChanged stops updating them. Only the positive button stores the size.
            previewText = null;
            fontSizeBar = null;

            if ((DialogInterface.BUTTON_POSITIVE == item)) {
                themeManager.putString("font_size", fontSize + "");
            }
            break;
        case 6:
            if (item >= 0) {
                switch (item) {
                case 0:
                    // Turning emoji on requires the plugin package. Without it, a prompt is shown
                    // and the setting stays unchanged.
                    if (AppUtils.isPackageInstalled(getApplicationContext(),
                            "cn.com.evteria.walisms.plugin.emoji"))
                        themeManager.putString("iphone_emoji", "true");
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                this);
                        builder.setCancelable(true);
                        builder.setTitle(2131361810);
                        builder.setMessage(2131362371);
                        builder.setNeutralButton(2131361963, null);
                        builder.setPositiveButton(2131361962,
                                new EmojiPluginDialogListener(QSettingsActivity.this));
                        builder.show();
                    }
                    break;
                case 1:
                    themeManager.putString("iphone_emoji", "false");
                    break;
                }

                dialog.dismiss();
            }
            break;
        case 7:
            // Row 0 stores "true" and row 1 stores "false", which matches onItemClick preselecting
            // row 0 when the setting is on; the same mapping is used for cases 8, 9 and 11.
            if (item >= 0) {
                switch (item) {
                case 0:
                    themeManager.putString("show_area", "true");
                    break;
                case 1:
                    themeManager.putString("show_area", "false");
                    break;
                }

                dialog.dismiss();
            }
            break;
        case 8:
            if (item >= 0) {
                switch (item) {
                case 0:
                    themeManager.putString("sersor_sms", "true");
                    break;
                case 1:
                    themeManager.putString("sersor_sms", "false");
                    break;
                }

                dialog.dismiss();
            }
            break;
        case 9:
            if (item >= 0) {
                switch (item) {
                case 0:
                    themeManager.putString("group_sms_diaplay", "true");
                    break;
                case 1:
                    themeManager.putString("group_sms_diaplay", "false");
                    break;
                }

                dialog.dismiss();
            }
            break;
        case 11:
            if (item >= 0) {
                switch (item) {
                case 0:
                    themeManager.putString("contact_photo", "true");
                    break;
                case 1:
                    themeManager.putString("contact_photo", "false");
                    break;
                }

                dialog.dismiss();
            }
            break;
        }
    }

    /**
     * Row last tapped in a plugin prompt, read when the positive button is pressed.
     */
    int pendingChoice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.resolveThemeStyle(this.getApplicationContext());

        // Only on a flagged device does the custom-font state decide whether the font entry
        // appears.
        boolean flagged = DeviceIdLists.isFlagged();
        if (flagged)
            isSecureMode = FontManager.getInstance(this).isCustomFontEnabled();

        isPluginMode = ((WaliSmsApp) getApplication()).checkSensorSupport();

        // Both menu flags are set before the base class's onCreate runs, and themeManager is read
        // only after it.
        super.onCreate(savedInstanceState);

        // postFixes is true unless the starting intent carries the internal extra set to true.
        boolean postFixes = getIntent().getBooleanExtra(
                "cn.com.evteria.walisms.internal", false) ? false : true;

        sensorSmsEnabled = themeManager.getBoolean("sersor_sms", false);
        hasPluginInstalled = AppUtils.isAppStoreInstalled(context);

        // Message 20488 makes SettingsHandler run the open-app report.
        if (postFixes)
            handler.sendEmptyMessage(20488);
    }

    @Override
    protected void onDestroy() {
        // Save is called once here, not after each putString in onClick.
        themeManager.save();
        themeManager = null;

        super.onDestroy();

        // The receiver exists only if applyTheme ran, so unregistering is skipped otherwise.
        if (null != packageReceiver) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // The row id, not its position, selects the case below. It is also stored as pendingStyle
        // so that onClick can tell which dialog a click came from.
        pendingStyle = (int) id;
        selectedItem = pendingStyle;

        Boolean isInternal;

        switch (pendingStyle) {
        case 0:
            Intent themeTab = new Intent(this, ThemeTabActivity.class);
            startActivity(themeTab);
            break;
        case 1:
            isInternal = themeManager.getBoolean("show_gif", false);

            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Preselects row 0 when the setting is on and row 1 when it is off.
                int i = isInternal ? 0 : 1;

                // The same index is given to the adapter, for its radio image, and to the dialog,
                // as the checked item.
                builder.setSingleChoiceItems(new OptionListAdapter(
                        getApplicationContext(), 2131165190, 2131165192, i), i,
                        this);
                builder.setCancelable(true);
                builder.setTitle(2131361918);
                builder.setNeutralButton(2131361963, this);
                builder.show();
            }
            break;
        case 2:
            Intent notificationIntent = new Intent(this,
                    NotificationSettingsActivity.class);
            startActivity(notificationIntent);
            break;
        case 3:
            Intent fontIntent = new Intent(this, FontSettingsActivity.class);
            startActivity(fontIntent);
            break;
        case 4:
            if (unitText == null)
                unitText = getString(2131361932);
            if (prefixText == null)
                prefixText = getString(2131361931);

            // Falls back to 16 when no font size has been stored.
            fontSize = themeManager.getInt("font_size", 16);

            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(2131361921);
                builder.setNeutralButton(2131361963, this);
                builder.setPositiveButton(2131361962, this);
                builder.setOnCancelListener(this);

                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));

                previewText = new TextView(this);
                previewText.setTextSize(fontSize);
                previewText.setGravity(Gravity.CENTER);
                previewText.setPadding(0, 0, 0, 5);

                // Gives the preview a fixed 80dp height, so the dialog keeps its size while the
                // text size changes.
                int height = (int) (80 * density);
                previewText.setHeight(height);
                previewText.setText(prefixText + fontSize + unitText);

                layout.addView(previewText, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                fontSizeBar = new SeekBar(this);
                fontSizeBar.setOnSeekBarChangeListener(this);
                fontSizeBar.setMax(50);
                fontSizeBar.setPadding(5, 5, 5, 5);
                // the bar's 0..50 range maps to font sizes 10..50
                fontSizeBar.setProgress((fontSize - 10) * 50 / 40);

                layout.addView(fontSizeBar, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                builder.setView(layout);
                builder.show();
            }
            break;
        case 5:
            Intent colorIntent = new Intent(this,
                    TextColorSettingsActivity.class);
            startActivity(colorIntent);
            break;
        case 6:
            isInternal = themeManager.getBoolean("iphone_emoji", false);

            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                int i = isInternal ? 0 : 1;

                builder.setSingleChoiceItems(2131165190, i, this);
                builder.setCancelable(true);
                builder.setTitle(2131362370);
                builder.setNeutralButton(2131361963, this);
                builder.show();
            }
            break;
        case 7:
            isInternal = themeManager.getBoolean("show_area", true);

            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                int i = isInternal ? 0 : 1;

                builder.setSingleChoiceItems(2131165190, i, this);
                builder.setCancelable(true);
                builder.setTitle(2131361923);
                builder.setNeutralButton(2131361963, this);
                builder.show();
            }
            break;
        case 8:
            isInternal = themeManager.getBoolean("sersor_sms", false);

            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                int i = isInternal ? 0 : 1;

                builder.setSingleChoiceItems(new OptionListAdapter(
                        getApplicationContext(), 2131165190, 2131165191, i), i,
                        this);
                builder.setCancelable(true);
                builder.setTitle(2131361941);
                builder.setNeutralButton(2131361963, this);
                builder.show();
            }
            break;
        case 9:
            isInternal = themeManager.getBoolean("group_sms_diaplay", true);

            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                int i = isInternal ? 0 : 1;

                builder.setSingleChoiceItems(2131165189, i, this);
                builder.setCancelable(true);
                builder.setTitle(2131361942);
                builder.setNeutralButton(2131361963, this);
                builder.show();
            }
            break;
        case 10:
            Intent secureIntent = new Intent(this, SecureSettingsActivity.class);
            startActivityForResult(secureIntent, 12300);
            break;
        case 11:
            isInternal = themeManager.getBoolean("contact_photo", false);

            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                int i = isInternal ? 0 : 1;

                builder.setSingleChoiceItems(2131165190, i, this);
                builder.setCancelable(true);
                builder.setTitle(2131361928);
                builder.setNeutralButton(2131361963, this);
                builder.show();
            }
            break;

        case 12:
            Intent intercept = new Intent(this, InterceptSettings.class);
            startActivity(intercept);
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Setting the progress in code reports fromUser as false, so the initial setProgress does
        // not overwrite fontSize. The null check stops updates once a dialog button has been
        // pressed. Progress 25, for example, gives 25 * 40 / 50 + 10 = 30.
        if (previewText != null && fromUser) {
            fontSize = progress * 40 / 50 + 10;
            previewText.setTextSize(fontSize);

            if (unitText == null)
                unitText = getString(2131361932);
            if (prefixText == null)
                prefixText = getString(2131361931);

            previewText.setText(prefixText + fontSize + unitText);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    int selectedItem;
    private TextView previewText;
    private SeekBar fontSizeBar;
    private String unitText;
    private String prefixText;
    private int fontSize;
    boolean hasPluginInstalled;

    /**
     * Created with the activity, so its messages run on the thread that constructed the activity.
     */
    private SettingsHandler handler = new SettingsHandler(this);
}
