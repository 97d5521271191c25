/*
 * Turns numeric message codes from the recording and upload steps into UI changes on the shared
 * RecordActivity. It updates the timer and progress bar, shows and dismisses the upload progress
 * dialog, stops the spinner and playback, finishes the recording, and raises a retry dialog whose
 * buttons and cancel report back to the activity. Codes with no case are ignored.
 */
package com.evteria.walisms.ui.attachment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class RecordHandler extends Handler {
   final RecordActivity activity;

   RecordHandler(RecordActivity activity) {
      this.activity = activity;
   }

   @Override
   public void handleMessage(Message message) {
      switch(message.what) {
      case 48:
         // Progress runs one ahead of the elapsed seconds and is capped at 59: elapsedSeconds 30
         // gives 30 on the text and 31 on the bar, and 58 or more gives 59 on the bar.
         this.activity.progress = this.activity.elapsedSeconds + 1;
         if(this.activity.progress >= 59) {
            this.activity.progress = 59;
         }

         this.activity.progressBar.setProgress(this.activity.progress);
         this.activity.timeText.setText(String.format("00:%02d", Integer.valueOf(this.activity.elapsedSeconds)));
         break;
      case 50:
         this.activity.progressDialog = ProgressDialog.show(this.activity.context, "", this.activity.getString(2131362103));
         this.activity.progressDialog.setCancelable(true);
         break;
      // After a successful upload the dialog is dismissed and nulled, so the null checks in cases
      // 54 and 24628 skip it later, and then the activity returns its result.
      case 51:
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
         }

         Toast.makeText(this.activity.context, 2131362105, Toast.LENGTH_LONG).show();
         this.activity.returnResult();
         break;
      // Stops and drops the spinner animation started by case 57. The icon reset, the playing flag
      // and the player stop only happen when iconView exists.
      case 52:
         if(this.activity.spinnerAnimation != null) {
            this.activity.spinnerAnimation.stop();
            this.activity.spinnerAnimation = null;
         }

         if(this.activity.iconView != null) {
            if(this.activity.context != null && this.activity.resourceLoader != null) {
               this.activity.iconView.setBackgroundDrawable(this.activity.resourceLoader.getDrawable(this.activity.context, 2130837778));
            }

            this.activity.playing = false;
            if(this.activity.player != null) {
               this.activity.player.stop();
               this.activity.player = null;
            }
         }

         if(this.activity.context != null && this.activity.statusText != null) {
            this.activity.statusText.setText(2131362099);
         }
         break;
      case 53:
         this.activity.finishRecording();
         break;
      case 54:
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
         }

         Toast.makeText(this.activity.context, 2131362104, Toast.LENGTH_LONG).show();
         break;
      case 56:
         this.activity.buildRecordLayout();
         break;
      case 57:
         // The cast requires this drawable resource to be an AnimationDrawable; keeping it in
         // spinnerAnimation lets case 52 stop it.
         this.activity.spinnerAnimation = (AnimationDrawable)this.activity.resourceLoader.getDrawable(this.activity.context, 2130968576);
         this.activity.spinnerAnimation.start();
         break;
      case 64:
         this.activity.finishRecording();
         Toast.makeText(this.activity.context, 2131362118, Toast.LENGTH_LONG).show();
         break;
      case 65:
         this.activity.finishRecording();
         Toast.makeText(this.activity.context, 2131362119, Toast.LENGTH_LONG).show();
         break;
      case 24628:
         if(this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
         }

         // Stores 24628 in pendingAction for the activity, which is registered below as the
         // dialog's click and cancel listener.
         this.activity.pendingAction = message.what;
         if(this.activity.context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.context);
            builder.setTitle(2131362284);
            builder.setCancelable(true);
            builder.setOnCancelListener(this.activity);
            builder.setMessage(2131362285);
            builder.setPositiveButton(2131362286, this.activity);
            builder.setNegativeButton(2131361963, this.activity);
            builder.show();
         }
         break;
      default:
         break;
      }

   }
}
