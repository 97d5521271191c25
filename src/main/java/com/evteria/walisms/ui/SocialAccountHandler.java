/*
 * Handles UI messages for the social account page on the handler's thread. Depending on the code,
 * it refreshes the account list, shows a confirm dialog whose positive button calls back into the
 * page, opens the concern page, or shows a short toast.
 */
package com.evteria.walisms.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class SocialAccountHandler extends Handler {
   final SocialAccountPage activity;

   SocialAccountHandler(SocialAccountPage activity) {
      this.activity = activity;
   }

   @Override
   public void handleMessage(Message message) {
      super.handleMessage(message);
      // Every message is recorded in pendingDialogAction before dispatch, including codes that
      // have no case below.
      this.activity.pendingDialogAction = message.what;
      switch(this.activity.pendingDialogAction) {
      case 24576:
         SocialAccountListAdapter adapter = this.activity.accountAdapter;
         adapter.notifyDataSetChanged();
         break;
      case 24628:
         AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
         builder.setTitle(2131362284);
         builder.setCancelable(true);
         builder.setMessage(2131362285);
         // The page itself is the positive-button listener.
         builder.setPositiveButton(2131362286, this.activity);
         builder.setNegativeButton(2131361963, null);
         builder.show();
         break;
      case 24660:
         this.activity.openConcernPage();
         break;
      case 24661:
         if(this.activity.hostContext != null) {
            Toast.makeText(this.activity.hostContext, 2131362426, Toast.LENGTH_SHORT).show();
         }
      }

   }
}
