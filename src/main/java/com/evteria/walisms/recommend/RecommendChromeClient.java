package com.evteria.walisms.recommend;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class RecommendChromeClient extends WebChromeClient {

	final ActComMore activity;

	RecommendChromeClient(ActComMore activity) {
		super();
		this.activity = activity;
	}

	public void onProgressChanged(WebView view, int progress) {
		// hide the loading dialog once the page has fully loaded
		if (progress == 100 && activity.handler != null) {
			activity.handler.sendEmptyMessage(1002);
		}
		super.onProgressChanged(view, progress);
	}
}
