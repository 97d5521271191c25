/*
 * Receives upgrade-check results on the handler's thread and closes MoreActivity's progress dialog
 * before reacting. 24628 shows an alert dialog when itemSelected was set, clearing the flag, and
 * shows a long toast otherwise. 24629 and 24631 show toasts, and 24630 opens QUpdateDialog with
 * the version details the check thread packed into the message. These three result codes also
 * reset pendingAction to -1.
 */
package com.evteria.walisms.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class UpgradeHandler extends Handler {
   final MoreActivity activity;

   UpgradeHandler(MoreActivity activity) {
      this.activity = activity;
   }

   @Override
   public void handleMessage(Message message) {
      super.handleMessage(message);
      switch(message.what) {
      case 24628:
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            // Nulled after dismissal, so a later message does not dismiss the same dialog again.
            this.activity.progressDialog = null;
         }

         if(this.activity.activityContext != null) {
            // itemSelected is consumed here, so only the first 24628 after it is set gets the
            // dialog, and later ones get the toast.
            if(this.activity.itemSelected) {
               this.activity.itemSelected = false;
               AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.activityContext);
               builder.setTitle(2131362284);
               builder.setCancelable(true);
               builder.setMessage(2131362285);
               // MoreActivity handles the positive button itself.
               builder.setPositiveButton(2131362286, this.activity);
               builder.setNegativeButton(2131361963, null);
               builder.show();
            } else {
               Toast.makeText(this.activity.activityContext, 2131362014, Toast.LENGTH_LONG).show();
            }
         }
         break;
      case 24629:
         this.activity.pendingAction = -1;
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
         }

         String text = this.activity.getResources().getString(2131362013);
         // Unlike the other toasts, this one uses the activity itself, so it does not depend on
         // activityContext.
         Toast.makeText(this.activity, text, Toast.LENGTH_LONG).show();
         break;
      case 24630:
         this.activity.pendingAction = -1;
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
         }

         Intent intent = new Intent(this.activity, QUpdateDialog.class);
         Bundle data = message.getData();
         // The four string extras copy the Bundle keys that UpgradeCheckThread wrote, spelled
         // exactly the same, so renaming a key on one side breaks the hand-off. A key the reply
         // lacked arrives as null.
         intent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.auto", true);
         intent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionNummber", data.getString("cn.com.evteria.walisms.QUpDateMessageDialog.versionNummber"));
         intent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionSize", data.getString("cn.com.evteria.walisms.QUpDateMessageDialog.versionSize"));
         intent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionDescription", data.getString("cn.com.evteria.walisms.QUpDateMessageDialog.versionDescription"));
         intent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.DowloadPath", data.getString("cn.com.evteria.walisms.QUpDateMessageDialog.DowloadPath"));
         // setFlags replaces any existing flags and addFlags then ORs more on top, so reversing
         // the two calls would lose the added flags.
         intent.setFlags(268435456);
         intent.addFlags(1082130432);
         this.activity.startActivity(intent);
         break;
      case 24631:
         this.activity.pendingAction = -1;
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
         }

         if(this.activity.activityContext != null) {
            Toast.makeText(this.activity.activityContext, 2131362298, Toast.LENGTH_LONG).show();
         }
      }

   }
}
