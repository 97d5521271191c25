/*
 * Settings screen for the message font, built on QBaseSettings with one list item. Tapping the
 * item either explains that custom fonts are unavailable or offers a two-choice font dialog, and
 * the chosen row is written to the font setting. When the font plugin is missing, the screen
 * registers for package installs and offers to fetch the plugin. It tries the store first and
 * falls back to a direct download.
 */
package com.evteria.walisms.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.com.evteria.walisms.R;

import com.evteria.walisms.ui.components.QItemView;

import unnamed.AppUtils;
import unnamed.FontManager;

public class FontSettingsActivity extends QBaseSettings implements
		DialogInterface.OnClickListener {

	private static final String MARKET_URL_FONT_PLUGIN = "market://search?q=pname:cn.com.evteria.walisms.plugin.font";
	private static final String URL_PLUGIN_DOWLOAD = "http://ota.smsapp.example/sms/FontPlugin_1_0_0.apk";
	private BroadcastReceiver packageReceiver;
	/**
	 * Last row tapped in the plugin choice dialog; read when that dialog's positive button is
	 * pressed.
	 */
	int pendingChoice = 0;
	boolean fontSupported;

	/**
	 * Opens the store search for the font plugin. If no activity can take the intent,
	 * startActivity throws and the direct download link is tried instead.
	 */
	final void applyTheme() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(MARKET_URL_FONT_PLUGIN));
		try {
			context.startActivity(i);
		} catch (Exception e) {
			openPluginDownload();
		}
	}

	/**
	 * Failures are swallowed, so nothing happens when no app can open the link.
	 */
	final void openPluginDownload() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_PLUGIN_DOWLOAD));
		try {
			context.startActivity(i);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.packageReceiver != null) {
			unregisterReceiver(this.packageReceiver);
			this.packageReceiver = null;
		}
	}

	/**
	 * Registers at most once: the null check keeps repeated -2 results from stacking receivers,
	 * and onDestroy unregisters it. The "package" data scheme is required because package-added
	 * broadcasts carry a package: URI and would not match the filter without it.
	 */
	private void registerPackageReceiver() {
		if (this.packageReceiver == null) {
			this.packageReceiver = new PackageAddedReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			registerReceiver(this.packageReceiver, filter, null, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fontSupported = AppUtils.isAppStoreInstalled(context);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long id) {
		this.pendingStyle = position;
		switch (position) {
		case 0:
			boolean enabled = FontManager.getInstance(this)
					.isCustomFontEnabled();
			if (!enabled) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
						.setTitle(((QItemView) view).getText())
						.setCancelable(true)
						.setMessage(R.string.custom_font_not_supproted)
						.setPositiveButton(R.string.positive, null);
				dlgBuilder.show();
			} else {
				// The current setting picks the preselected row: true checks row 1, and anything
				// else checks row 0.
				boolean isCustomFont = themeManager.getBoolean(
						"font", false);
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
						.setSingleChoiceItems(R.array.custom_font_list,
								(isCustomFont) ? 1 : 0, this)
						.setCancelable(true)
						.setTitle(((QItemView) view).getText())
						.setNeutralButton(R.string.negative, this);
				dlgBuilder.show();
			}
			break;
		}
	}

	@Override
	protected void initViews() {
		titleResId = R.string.font_settings_title;
		itemsResId = R.array.settings_font_items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (pendingStyle) {
		case 0:
			// Non-negative values are row indexes. Button presses arrive as negative constants and
			// skip this block, leaving the dialog's own button handling to close it.
			if (which >= 0) {
				switch (which) {
				case 0:
					themeManager.putString("font", "false");
					break;
				case 1:
					FontManager fm = FontManager.getInstance(context);
					int rst = fm.loadCustomFont();
					// 0: loaded, -2: font plugin not installed, -1: font not usable
					if (rst == 0) {
						themeManager.putString("font",
								"true");
					} else if (-2 == rst) {
						registerPackageReceiver();
						AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
						dlgBuilder
								.setCancelable(true)
								.setTitle(R.string.title_font)
								.setMessage(R.string.font_download_tip)
								.setNegativeButton(android.R.string.cancel, null)
								.setPositiveButton(android.R.string.ok,
										new DownloadListener(this));
						dlgBuilder.show();
					} else if (-1 == rst) {
						themeManager.putString("font",
								"false");
						Toast.makeText(context, R.string.custom_font_not_supproted, Toast.LENGTH_LONG).show();
					}
					break;
				}
				dialog.dismiss();
			}
			break;
		// Row taps only record the choice. The positive button then opens the store search for row
		// 0, or the direct download for any other row.
		case -1:
			if (which >= 0) {
				pendingChoice = which;
			} else {
				if (DialogInterface.BUTTON1 == which) {
					if (pendingChoice == 0) {
						applyTheme();
					} else {
						openPluginDownload();
					}
				}
			}
		}
	}

}
