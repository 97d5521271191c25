package com.evteria.walisms.favority;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import cn.com.evteria.walisms.provider.FavoriteHelper;
import cn.com.evteria.walisms.provider.ProviderContracts;

import unnamed.DebugLog;
import android.provider.Telephony;

class FavorityCopyThread extends Thread {
	final FavoritySmsActivity activity;

	FavorityCopyThread(FavoritySmsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.cancelled = false;
		final long favoriteThreadId = activity.threadId;
		final ContentResolver resolver = activity.context.getContentResolver();
		StringBuilder builder = new StringBuilder(128);
		builder.append("thread_id").append('=')
				.append(activity.threadId).append(" and ")
				.append("favority_id").append('=')
				.append(activity.favoriteId);
		Cursor cursor = resolver.query(
				ProviderContracts.FavoriteSmsColumns.CONTENT_URI,
				FavorityConversationActivity.messageProjection, builder
						.toString(), null,
				"date ASC");
		if (cursor != null && cursor.getCount() > 0) {
			activity.threadId = Telephony.Threads.getOrCreateThreadId(
					activity.context.getApplicationContext(),
					activity.phoneNumber);
		}
		int successCount = 0;
		while (!activity.cancelled && cursor != null && cursor.moveToNext()) {
			boolean success = true;
			try {
				ContentValues values = new ContentValues();
				long id = cursor.getLong(6);
				values.put("_id", id);
				values.put("thread_id", activity.threadId);
				values.put("address", cursor.getString(1));
				values.put("body", cursor.getString(2));
				values.put("date", cursor.getString(3));
				values.put("type", cursor.getString(4));
				values.put("status", cursor.getString(5));
				values.put("read", 1);
				Uri uri = resolver.insert(Telephony.Sms.CONTENT_URI,
						values);
				if (uri != null) {
					DebugLog.debug("FavoritySmsActivity", uri
							.toString());
					DebugLog.debug("FavoritySmsActivity",
							"favorate id is:" + id);
				} else {
					success = false;
				}
			} catch (SQLiteException e) {
				// still counted as copied
			} catch (Exception e) {
				success = false;
			}
			if (success) {
				successCount++;
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		if (activity.checkBox != null && activity.checkBox.isChecked()
				&& !activity.cancelled && successCount > 0) {
			resolver
					.delete(
							ProviderContracts.FavoriteConversationColumns.CONTENT_URI,
							"_id=" + activity.messageId, null);
			FavoriteHelper.deleteFavorite(activity.context
					.getApplicationContext(), activity.favoriteId,
					favoriteThreadId);
			activity.reloadFavorites();
		}
		if (activity.handler != null) {
			if (successCount > 0) {
				activity.handler.sendEmptyMessage(24583);
			} else {
				activity.handler
						.sendEmptyMessage(24584);
			}
		}
	}
}
