/*
 * Asks the Weibo API on a background thread whether the account behind the activity's stored
 * Tencent token and secret already has the waliSMS relation, then reports to the activity's
 * handler. Only a JSON reply with ret 0 and a true data.waliSMS sends 24661. A null reply, any
 * other value, or any exception sends 24660.
 */
package com.evteria.walisms.ui;

import org.json.JSONObject;
import org.json.JSONTokener;

import cn.com.evteria.weibo.WeiboApi;

class BindCheckThread extends Thread {
   final SocialAccountPage activity;

   BindCheckThread(SocialAccountPage activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      try {
         String response = WeiboApi.getInstance(this.activity.getApplicationContext())
               .checkFriend(this.activity.tencentApi.getString("tencent_android_token"), this.activity.tencentApi.getString("tencent_android_token_secret"), "json", "waliSMS", "1");
         if(response != null) {
            JSONObject root = (JSONObject)new JSONTokener(response).nextValue();
            if(root.getInt("ret") == 0) {
               JSONObject data = root.getJSONObject("data");
               if(data != null && data.getBoolean("waliSMS")) {
                  // Returns here so that the fallback message below is not also sent.
                  this.activity.handler.sendEmptyMessage(24661);
                  return;
               }
            }
         }
      } catch (Exception e) {
         ;
      }

      this.activity.handler.sendEmptyMessage(24660);
   }
}
