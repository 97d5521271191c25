/*
 * Deletes one SIM message off the UI thread. It first signals the handler to show progress, then
 * deletes the row at SIM_URI with messageId appended, then signals the handler to requery.
 */
package com.evteria.walisms.ui;

import android.content.ContentUris;

class SimSmsDeleteThread extends Thread {
   final SimSmsActivity activity;

   SimSmsDeleteThread(SimSmsActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      this.activity.handler.sendEmptyMessage(24594);
      this.activity.resolver.delete(ContentUris.withAppendedId(SimSmsActivity.SIM_URI, this.activity.messageId), null, null);
      this.activity.handler.sendEmptyMessage(24633);
   }
}
