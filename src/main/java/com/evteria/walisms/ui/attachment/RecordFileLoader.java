/*
 * Reads the recorded audio file into memory on its own thread, uploads the bytes with
 * VoiceUploader and stores the reply payload as the activity's audioUrl. The outcome reaches the
 * activity's handler as message 51 when the reply code is 0, 24628 when there is no reply, and 54
 * otherwise.
 */
package com.evteria.walisms.ui.attachment;

import java.io.FileInputStream;

import unnamed.PrefixedMessage;
import unnamed.VoiceUploader;

class RecordFileLoader extends Thread {
   final RecordActivity activity;

   RecordFileLoader(RecordActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      int length = 0;
      byte[] data = null;
      try {
         // Any read error sets data to null, which skips the upload and reports 54.
         length = (int)this.activity.audioFile.length();
         data = new byte[length];
         FileInputStream stream = new FileInputStream(this.activity.audioFile);
         stream.read(data);
         stream.close();
      } catch (Exception e) {
         data = null;
      }

      // The result stays -3 unless a reply with a payload supplies its code, so only a reply code
      // of 0 counts as success.
      int result = -3;
      if(data != null) {
         PrefixedMessage response = new VoiceUploader(this.activity.context, length).upload(data);
         if(response == null) {
            // no response at all: let the activity show the retry dialog
            if(this.activity.handler != null) {
               this.activity.handler.sendEmptyMessage(24628);
            }

            return;
         }

         String payload = response.getPayload();
         if(payload != null) {
            result = response.getCode();
            this.activity.audioUrl = new String(payload);
         }
      }

      if(this.activity.handler != null) {
         if(result == 0) {
            this.activity.handler.sendEmptyMessage(51);
         } else {
            this.activity.handler.sendEmptyMessage(54);
         }
      }

   }
}
