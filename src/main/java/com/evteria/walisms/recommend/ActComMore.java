/*
 * Shows a full-screen WebView of recommendations for a channel id read from the launching intent,
 * with a spinner dialog while pages load. Every load goes through loadPage. That starts a
 * LoadUrlThread, which sends message 1001 to ProgressHandler to show the dialog and posts the URL
 * to the WebView, and RecommendChromeClient sends 1002 at full progress to hide it. The handler
 * field is shared with these helpers, and onDestroy nulls it so they stop sending dialog messages.
 */
package com.evteria.walisms.recommend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import unnamed.ResourceConfig;

public final class ActComMore extends Activity {
	private WebView webView;
    private String channelId;
       ProgressDialog progressDialog;
       
      /**
       * Created with no looper argument while the activity is constructed, so messages sent from
       * LoadUrlThread are handled on the UI thread.
       */
      Handler handler = new ProgressHandler(this);

    /**
     * A worker thread shows the loading dialog first, then has the url loaded on the UI thread.
     */
    public void loadPage(WebView webView,String url) {
    	new LoadUrlThread(this, webView, url).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        channelId = getIntent().getStringExtra("com.evteria.walisms.channel_id");
        // A missing extra falls back to a fixed default channel id.
        if (channelId == null) {
        	channelId = "1002001";
        }
        
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new RecommendWebViewClient(this));
        webView.setWebChromeClient(new RecommendChromeClient(this));
        webView.setDownloadListener(new RecommendDownloadListener(this));

        // The dialog must exist before loadPage runs, since the 1001 message makes ProgressHandler
        // call show on it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(ResourceConfig.getInstance(getApplicationContext()).getString("loading_url_msg"));
        String url = String.format("http://recommend.example/?f=recomm_more&cv=ANDROIDWLDX&cid=%s", channelId);
        loadPage(webView, url);
    }
        

	    @Override
		protected void onDestroy() {
			super.onDestroy();
			handler = null;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back is consumed only while the WebView has history to return to; otherwise the
	        // default Activity handling applies.
	        if (webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	            webView.goBack();
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
}
