/*
 * Background thread that downloads preview images for style rows not yet marked as downloaded and
 * reports each one to the activity's handler. It posts 10 at the start and 11 at the end. For each
 * attempted row it posts 8 with the outcome and the row id, and the handler then marks the row or
 * reports the failure. The loop stops on cancellation, at the per-run cap, on the first failed
 * image, or when the handler is gone.
 */
package com.evteria.walisms.theme;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import java.net.HttpURLConnection;

import cn.com.evteria.walisms.provider.ProviderContracts;
import unnamed.BytesCodec;
import unnamed.FileUtils;
import unnamed.LookupResult;

class ImageDownloadThread extends Thread {
	final ThemeCommonActivity activity;
	final String whereClause;
	
	ImageDownloadThread(ThemeCommonActivity activity, String whereClause) {
		this.activity = activity;
		this.whereClause = whereClause;
	}

	@Override
	public void run() {
		// Reset here because the handler sets cancelled on code 5, which ends the loop before the
		// next row.
		activity.cancelled = false;
		if (activity.uiHandler != null) {
			activity.uiHandler.sendEmptyMessage(10);
		}

		// The device is registered first when no UID is stored.
		if (activity.prefs.getString("UID") == null) {
			activity.registerDevice();
		}

		boolean download_flag = false;

		Cursor cursor = activity.resolver
				.query(ProviderContracts.StyleColumns.CONTENT_URI, activity.imageColumns,
						"image_download=0 and " + whereClause, null, "_id");
		if (cursor != null && cursor.getCount() > 0) {
			String path = activity.activityContext.getFilesDir()
					.getAbsolutePath()
					+ "/styleimage/";
			// The cap is doubled each time a run finds pending rows, so a cap of 4 allows 8 rows
			// on this run.
			activity.maxConcurrentDownloads = activity.maxConcurrentDownloads << 1;
			int count = 0;
			while (cursor.moveToNext()) {
				if (activity.cancelled || count >= activity.maxConcurrentDownloads) {
					break;
				}
				count++;
				download_flag = false;
				String image_name = cursor.getString(1);
				// Columns follow activity.imageColumns: 0 is the row id, 1 the image name, 2 the
				// encoded url blob and 3 the size.
				String image_url = new String(BytesCodec.decode(cursor.getBlob(2)));
				int image_size = cursor.getInt(3);
				if (image_url != null) {
					LookupResult lookup = ThemeCommonActivity
							.fetchImage(activity.activityContext,
									image_url, image_size);
					if (lookup != null) {
						int code = lookup.getCode();
						// A 404, a null result or null data all leave download_flag false, and the
						// loop ends after that row is reported.
						if (code != HttpURLConnection.HTTP_NOT_FOUND) {
							byte[] data = lookup.getData();
							if (data != null) {
								FileUtils
										.writeFile(path, image_name, data);
								download_flag = true;
							}
						}
					}
				} else {
					download_flag = true;
				}
				if (activity.uiHandler != null && !activity.cancelled) {
					Message message = activity.uiHandler.obtainMessage(8);
					Bundle bundle = message.getData();
					bundle.putBoolean("image_download",
							download_flag);
					bundle.putLong("style_id_db", cursor.getLong(0));
					activity.uiHandler.sendMessage(message);
					if (!download_flag) {
						break;
					} else {
						continue;
					}
				} else {
					break;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		if (activity.uiHandler != null) {
			activity.uiHandler.sendEmptyMessage(11);
		}
	}
}
