/*
 * Main-thread handler that turns the numeric codes posted by ThemeUpdateThread and
 * ImageDownloadThread into UI work on the shared activity. Codes 0 and 10 open a progress dialog
 * held in activity.progressDialog. Most result codes dismiss that dialog and then show a toast or
 * alert and refresh the list. Code 7 inserts one style row into the provider, and code 8 records
 * one image result. The dialog field is nulled on every dismiss so the next start code can open a
 * fresh one.
 */
package com.evteria.walisms.theme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evteria.walisms.statistics.OpenAppReporter;

import cn.com.evteria.walisms.provider.ProviderContracts;
import unnamed.AppUtils;
import unnamed.BytesCodec;

class ThemeMessageHandler extends Handler {
	final ThemeCommonActivity activity;

	ThemeMessageHandler(ThemeCommonActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// A dialog is shown only when none is open, so repeated start codes don't stack
			// dialogs; key presses on it go to the activity.
			if (activity.activityContext != null && activity.progressDialog == null) {
				activity.progressDialog = ProgressDialog.show(
						activity.activityContext,
						null,
						activity.getString(2131361850));
				activity.progressDialog.setOnKeyListener(activity);
			}
			break;
		case 1:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			if (activity.activityContext != null) {
				Toast.makeText(activity.activityContext,
						2131361852, Toast.LENGTH_LONG).show();
				activity.refreshList();
			}
			break;
		case 15:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			if (activity.activityContext != null) {
				AlertDialog.Builder upgradeBuilder = new AlertDialog.Builder(
						activity.activityContext);
				upgradeBuilder.setTitle(2131361810);
				upgradeBuilder.setPositiveButton(android.R.string.ok, null);
				upgradeBuilder.setMessage(activity.activityContext.getResources().getString(
						2131362248));
				upgradeBuilder.show();
			}
			break;
		case 2:
		case 17:
			// stateFlags records whether this alert came from code 2 or 17 for the activity, which
			// is also the positive-button listener.
			activity.stateFlags = msg.what;
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					activity.activityContext);
			dialogBuilder.setTitle(2131362284);
			dialogBuilder.setCancelable(true);
			dialogBuilder.setMessage(2131362285);
			dialogBuilder.setPositiveButton(2131362286, activity);
			dialogBuilder.setNegativeButton(2131361963, null);
			dialogBuilder.show();
			break;
		case 3:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			if (activity.activityContext != null) {
				Toast.makeText(activity.activityContext,
						2131361853, Toast.LENGTH_LONG).show();
			}
			// The check time is stored only on this code, which the update thread posts for status
			// 5172.
			activity.prefs.putString("theme_check_time", activity.checkTime);
			break;
		case 4:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			// Code 4 follows a 5560 status, after code 14 if a list was loaded, so settings are
			// saved once the list has been handled.
			activity.saveSettings();
			break;
		case 14:
			activity.stateFlags = 14;
			int updatedCount = activity.newStyleNames.size();
			// The alert appears only when newStyleNames is non-empty; with two names the formatted
			// count 2 is followed by the list's toString, such as "[a, b]". The list is refreshed
			// either way.
			if (updatedCount > 0) {
				AlertDialog.Builder updateBuilder = new AlertDialog.Builder(
						activity.activityContext);
				updateBuilder.setTitle(2131361810);
				updateBuilder.setPositiveButton(android.R.string.ok,
						activity);
				updateBuilder.setMessage(activity.activityContext.getResources().getString(
						2131362245,
						Integer.valueOf(updatedCount))
						+ activity.newStyleNames.toString());
				updateBuilder.show();
			}
			activity.refreshList();
			break;
		case 5:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			// Setting cancelled stops ImageDownloadThread before its next row and keeps it from
			// posting further 8 codes.
			activity.cancelled = true;
			activity.refreshList();
			break;
		case 10:
			if (activity.activityContext != null && activity.progressDialog == null) {
				activity.progressDialog = ProgressDialog
						.show(
								activity.activityContext,
								null,
								activity.getString(2131362139));
				activity.progressDialog.setOnKeyListener(activity);
			}
			break;
		case 11:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			activity.refreshList();
			break;
		case 8: {
			Bundle bundle = msg.getData();
			boolean image_download = bundle
					.getBoolean("image_download");
			long download_db_id = bundle.getLong("style_id_db");
			// On success the row id is passed to markImageDownloaded.
			if (image_download) {
				activity.markImageDownloaded(download_db_id);
			} else {
				// A failed image either re-posts as code 17, which opens the same dialog as code
				// 2, or shows a toast. The static sizeMismatch flag decides which.
				if (ThemeCommonActivity.sizeMismatch) {
					if (activity.uiHandler != null) {
						activity.uiHandler
								.sendEmptyMessage(17);
					}
				} else {
					if (activity.activityContext != null) {
						Toast.makeText(activity.activityContext,
								2131362140,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 7: {
			Bundle bundle = msg.getData();
			String package_name = bundle.getString("package_name");
			String style_name = bundle.getString("style_name");
			boolean stopLoading = bundle.getBoolean("stop_loading");
			boolean image_download = bundle.getBoolean(
					"image_download");
			// stop_loading refreshes the list; otherwise a toast appears only when image_download
			// is false. The row is inserted in both cases.
			if (stopLoading) {
				activity.refreshList();
			} else {
				if (!image_download) {
					Toast.makeText(activity.activityContext, 2131362206,
							Toast.LENGTH_LONG).show();
				}
			}
			String package_url = bundle.getString("package_url");
			String image_url = bundle.getString("image_url");
			String image_name = bundle.getString("image_name");
			int package_size = bundle.getInt("package_size");
			long update_time = bundle.getLong("style_update_time");
			int image_size = bundle.getInt("style_image_size");

			// theme_id is always 3 for rows inserted here.
			int type = 3;

			ContentValues cv = new ContentValues();
			cv.put("theme_id", type);
			// The bundle must carry non-null package_name, package_url and image_url, because
			// getBytes runs on each before the insert's try block.
			cv.put("package_name",
					BytesCodec.encode(package_name.getBytes()));
			cv.put("package_url",
					BytesCodec.encode(package_url.getBytes()));
			cv.put("package_size", package_size);
			cv.put("local", false);
			cv.put("name", style_name);
			cv.put("update_time", update_time);
			cv.put("image_size", image_size);
			// Rows updated at or after baseTime get click 0, and older rows leave it unset; with
			// baseTime 1000, an update_time of 999 skips it.
			if (update_time >= activity.baseTime) {
				cv.put("click", 0);
			}
			cv.put("package_install_status", AppUtils
					.getPackageVersionLevel(activity.activityContext, package_name, 0));
			cv.put("image_name", image_name);
			// A name already in imageCache starts as downloaded, so ImageDownloadThread, which
			// queries image_download=0, never fetches it.
			if (activity.imageCache.contains(image_name)) {
				cv.put("image_download", true);
			} else {
				cv.put("image_download", false);
			}
			cv.put("image_url",
					BytesCodec.encode(image_url.getBytes()));
			// Insert failures are printed and dropped, so one bad row doesn't stop the handler.
			try {
				activity.resolver.insert(ProviderContracts.StyleColumns.CONTENT_URI, cv);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 20488:
			OpenAppReporter.start4(activity.activityContext, null);
			break;
		case 32:
			// headerAdded makes sure adView is added to rootLayout only once, however many 32
			// codes arrive.
			if (!activity.headerAdded) {
				activity.headerAdded = true;
				activity.rootLayout.addView(activity.adView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			break;
		case 13:
			activity.refreshList();
			break;
		default:
			break;
		}
	}
}
