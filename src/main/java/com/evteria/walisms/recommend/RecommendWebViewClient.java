/*
 * Sends each link the WebView follows through ActComMore.loadPage, so the loading dialog appears
 * again for every navigation.
 */
package com.evteria.walisms.recommend;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class RecommendWebViewClient extends WebViewClient {

	final ActComMore activity;

	RecommendWebViewClient(ActComMore activity) {
		super();
		this.activity = activity;
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		activity.loadPage(view, url);
		return super.shouldOverrideUrlLoading(view, url);
	}
}
