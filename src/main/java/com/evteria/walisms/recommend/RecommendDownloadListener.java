package com.evteria.walisms.recommend;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a download started in the recommendation page (a recommended app's package) to the
 * browser.
 */
class RecommendDownloadListener implements DownloadListener {
	final ActComMore activity;

	RecommendDownloadListener(ActComMore activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}
}
