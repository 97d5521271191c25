/*
 * Updates the SIM message screen on the handler's thread for three codes. 24594 shows the progress
 * dialog with one message, and 24633 shows it with another and restarts the query. 24610 hides the
 * dialog and chooses between the list and the scroll view.
 */
package com.evteria.walisms.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class SimSmsHandler extends Handler {
   final SimSmsActivity activity;

   SimSmsHandler(SimSmsActivity activity) {
      this.activity = activity;
   }

   @Override
   public void handleMessage(Message message) {
      super.handleMessage(message);
      switch(message.what) {
      case 24594:
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.setMessage(this.activity.getString(2131361863));
            this.activity.progressDialog.show();
         }
         break;
      case 24610:
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.hide();
         }

         // A positive arg1 shows the list, and zero or less shows the scroll view. Each branch
         // swaps the views only when the view it would hide is not already hidden.
         if(message.arg1 > 0) {
            if(this.activity.scrollView.getVisibility() != 8) {
               this.activity.scrollView.setVisibility(View.GONE);
               this.activity.listView.setVisibility(View.VISIBLE);
            }
         } else if(this.activity.listView.getVisibility() != 8) {
            this.activity.listView.setVisibility(View.GONE);
            this.activity.scrollView.setVisibility(View.VISIBLE);
         }
         break;
      case 24633:
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.setMessage(this.activity.getString(2131362139));
            this.activity.progressDialog.show();
         }

         this.activity.startQuery();
         break;
      }

   }
}
