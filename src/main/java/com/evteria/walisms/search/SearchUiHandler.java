package com.evteria.walisms.search;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.com.evteria.walisms.R;

/**
 * UI side of SearchActivity: message 0 reports a search that found nothing, and 24576 (sent by
 * the content observer) repeats the last search.
 */
class SearchUiHandler extends Handler {
	final SearchActivity activity;

	SearchUiHandler(SearchActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			if (!activity.isFinishing()) {
				Toast.makeText(activity, R.string.search_no_result, Toast.LENGTH_SHORT).show();
			}
			break;
		case 24576:
			activity.runSearch();
			break;
		default:
			break;
		}
	}
}
