/*
 * Posts a status to Weibo off the UI thread, with an image when one is given. It hands the parsed
 * result string to the caller's handler as message 24635 under the weibo_result key.
 */
package com.evteria.walisms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cn.com.evteria.weibo.WeiboApi;
import unnamed.BitmapUtils;

final class WeiboPostThread extends Thread {
   final Handler handler;
   final Context context;
   final Bitmap image;
   final String text;
   final String token;
   final String tokenSecret;

   WeiboPostThread(Context context, String text, Bitmap image, String token, String tokenSecret, Handler handler) {
      this.context = context;
      this.text = text;
      this.image = image;
      this.token = token;
      this.tokenSecret = tokenSecret;
      this.handler = handler;
   }

   @Override
   public void run() {
      super.run();
      WeiboApi api = WeiboApi.getInstance(this.context.getApplicationContext());
      String status;
      // Null or whitespace-only text is replaced by a fixed string resource.
      if(this.text != null && this.text.trim().length() > 0) {
         status = this.text;
      } else {
         status = this.context.getString(2131362310);
      }

      String response;
      if(this.image != null) {
         // The image path encodes the bitmap as PNG bytes and asks for a JSON reply. The text-only
         // path uses a different API call.
         byte[] imageBytes = BitmapUtils.toPngBytes(this.image);
         response = api.addTweetWithPic(this.token, this.tokenSecret, "json", status, (String)null, imageBytes);
      } else {
         response = api.addTweetFromClient(this.token, this.tokenSecret, status);
      }

      String result = WeiboApi.parseResponse(this.context, response);
      // With no handler the result is still computed but then dropped.
      if(this.handler != null) {
         Message message = this.handler.obtainMessage(24635);
         message.getData().putString("cn.com.evteria.walisms.weibo_result", result);
         this.handler.sendMessage(message);
      }

   }
}
