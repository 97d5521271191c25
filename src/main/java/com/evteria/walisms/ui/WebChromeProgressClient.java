/*
 * Tells WebActivity's handler to close its progress dialog once a page reports full progress.
 * Lower progress values, and calls made while the handler is null, are ignored.
 */
package com.evteria.walisms.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebChromeProgressClient extends WebChromeClient {
   final WebActivity activity;

   WebChromeProgressClient(WebActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onProgressChanged(WebView view, int progress) {
      if(100 == progress && this.activity.handler != null) {
         this.activity.handler.sendEmptyMessage(24601);
      }

   }
}
