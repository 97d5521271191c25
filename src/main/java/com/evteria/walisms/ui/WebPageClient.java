package com.evteria.walisms.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps WebActivity's links in its own view; a page that cannot be loaded closes the progress
 * dialog and offers the wireless settings (message 24628).
 */
class WebPageClient extends WebViewClient {
	final WebActivity activity;

	WebPageClient(WebActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (activity.handler != null) {
			activity.handler.sendEmptyMessage(24628);
		}
	}
}
