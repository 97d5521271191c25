/*
 * Drives WebActivity's progress dialog and alert on the handler's thread. 24600 creates a
 * cancelable progress dialog, 24601 dismisses it, and 24628 dismisses it and shows an alert
 * dialog.
 */
package com.evteria.walisms.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class WebActivityHandler extends Handler {
   final WebActivity activity;

   WebActivityHandler(WebActivity activity) {
      this.activity = activity;
   }

   @Override
   public void handleMessage(Message message) {
      switch(message.what) {
      case 24600:
         this.activity.progressDialog = ProgressDialog.show(this.activity.context, "", this.activity.getString(2131361827));
         this.activity.progressDialog.setCancelable(true);
         ProgressDialog dialog = this.activity.progressDialog;
         // The activity receives the dialog's key events while the dialog is showing.
         dialog.setOnKeyListener(this.activity);
         break;
      case 24601:
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            // Clearing the field makes repeated 24601 messages harmless, since one may arrive each
            // time a page reaches full progress.
            this.activity.progressDialog = null;
         }
         break;
      case 24628:
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
         }

         // The alert is skipped without a context, but the progress dialog has still been closed.
         if(this.activity.context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.context);
            builder.setTitle(2131362284);
            builder.setCancelable(true);
            builder.setMessage(2131362285);
            builder.setPositiveButton(2131362286, this.activity);
            builder.setNegativeButton(2131361963, null);
            builder.show();
         }
      }

   }
}
