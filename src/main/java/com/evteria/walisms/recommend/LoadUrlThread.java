/*
 * A one-shot thread that asks the activity's handler to show the loading dialog, then posts the
 * URL load to the WebView.
 */
package com.evteria.walisms.recommend;

import android.webkit.WebView;

class LoadUrlThread extends Thread {

	final ActComMore activity;

	final WebView webView;

	final String url;

	LoadUrlThread(ActComMore activity, WebView webView, String url) {
		super();
		this.activity = activity;
		this.webView = webView;
		this.url = url;
	}

	public void run() {
		// Skipped once onDestroy has cleared the handler.
		if (activity.handler != null) {
			activity.handler.sendEmptyMessage(1001);
		}
		// WebView may be used only on the UI thread.
		webView.post(new Runnable() {
			public void run() {
				webView.loadUrl(url);
			}
		});
	}
}
