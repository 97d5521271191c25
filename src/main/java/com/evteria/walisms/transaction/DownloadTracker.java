package com.evteria.walisms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Tells the download state of an MMS notification, kept in the "st" column of its MMS row:
 * 128 not started, 129 downloading, 130 transient failure, 135 permanent failure. Bit 4 only
 * marks a deferred download and is masked off.
 */
public class DownloadTracker {
	public static final int STATE_UNSTARTED = 128;
	public static final int STATE_DOWNLOADING = 129;
	public static final int STATE_TRANSIENT_FAILURE = 130;
	public static final int STATE_PERMANENT_FAILURE = 135;

	private static final int DEFERRED_MASK = 4;

	private static DownloadTracker instance;

	private final Context context;

	private DownloadTracker(Context context) {
		this.context = context;
	}

	public static synchronized DownloadTracker getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadTracker(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * A row that is missing or has no state counts as not started.
	 */
	public int getState(Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "st" }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst() && !cursor.isNull(0)) {
					int state = cursor.getInt(0);
					return state == STATE_PERMANENT_FAILURE ? state : state & ~DEFERRED_MASK;
				}
			} finally {
				cursor.close();
			}
		}
		return STATE_UNSTARTED;
	}
}
