/*
 * Checks a server for a new app version off the UI thread and reports the outcome to
 * MoreActivity's handler. With no network it sends 24628 at once. Otherwise it posts a type-8
 * ClientRequest and reads the reply by element name. A reply of the expected message type with
 * Return 0 is sorted by Status. 1310 packs the version details into a 24630 message, 1312 sends
 * 24629, and every other outcome sends 24631. The cancelled flag is checked before every send
 * after the request returns.
 */
package com.evteria.walisms.ui;

import android.os.Bundle;
import android.os.Message;

import unnamed.ClientRequest;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.NetworkStatus;
import unnamed.RequestParams;
import android.util.Base64;

class UpgradeCheckThread extends Thread {
   final MoreActivity activity;

   UpgradeCheckThread(MoreActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      int downloadIndex = 0;
      // Only a network state of -1 skips the request.
      if(-1 == NetworkStatus.getInstance(this.activity.getApplicationContext()).getNetworkState()) {
         this.activity.handler.sendEmptyMessage(24628);
      } else {
         ClientRequest request = new ClientRequest(this.activity);
         request.setType(8);
         DocumentLoader document = new HttpRequest("http://upgrade.example/osscontrol/upgrade.htm", request, this.activity.activityContext, false).send();
         if(!this.activity.cancelled) {
            // A null document falls through to 24631.
            RequestParams typeElement = document != null ? document.findElement(null, "MsgType") : null;
            // Replies of any other message type are not parsed further.
            if(typeElement != null && "WlClientVersionUpdateService".equals(typeElement.getValue())) {
               RequestParams returnElement = document.findElement(null, "Return");
               RequestParams statusElement = document.findElement(null, "Status");
               if(returnElement != null && "0".equals(returnElement.getValue())) {
                  // Status is read only once Return is 0, and this branch expects a Status element
                  // to be present.
                  String status = statusElement.getValue();
                  if("1310".equals(status)) {
                     RequestParams versionInfo = document.findElement(null, "ClientVersion");
                     Message message = this.activity.handler.obtainMessage(24630);
                     // The fields go straight into the message's own Bundle, so sending the
                     // message carries them to the handler.
                     Bundle data = message.getData();

                     // Children are matched by name. Unknown names are ignored, a repeated name
                     // overwrites the earlier value, and only MessagePage is matched ignoring
                     // case.
                     for(int index = 0; index < versionInfo.getChildCount(); ++index) {
                        RequestParams child = versionInfo.getChild(index);
                        String name = child.getName();
                        if("VersionNumber".equals(name)) {
                           // UpgradeHandler reads these Bundle keys back under exactly the same
                           // strings.
                           data.putString("cn.com.evteria.walisms.QUpDateMessageDialog.versionNummber", child.getValue());
                        } else if("VersionSize".equals(name)) {
                           data.putString("cn.com.evteria.walisms.QUpDateMessageDialog.versionSize", child.getValue());
                        } else if("MessagePage".equalsIgnoreCase(name)) {
                           String description = child.getValue();
                           // A blank description is stored as an empty string. Otherwise it is
                           // Base64-decoded and turned into text with the platform default
                           // charset.
                           if(description != null && description.trim().length() > 0) {
                              data.putString("cn.com.evteria.walisms.QUpDateMessageDialog.versionDescription", new String(Base64.decode(description, Base64.DEFAULT)));
                           } else {
                              data.putString("cn.com.evteria.walisms.QUpDateMessageDialog.versionDescription", "");
                           }
                        }
                     }

                     RequestParams downloadFile = document.findElement(null, "DownloadFile");

                     // Only the first DownloadPath child is kept.
                     for(; downloadIndex < downloadFile.getChildCount(); ++downloadIndex) {
                        RequestParams child = downloadFile.getChild(downloadIndex);
                        if("DownloadPath".equals(child.getName())) {
                           data.putString("cn.com.evteria.walisms.QUpDateMessageDialog.DowloadPath", child.getValue());
                           break;
                        }
                     }

                     // Checked again, so a cancel set while the reply was being parsed still
                     // suppresses the message.
                     if(!this.activity.cancelled) {
                        this.activity.handler.sendMessage(message);
                     }
                     return;
                  }

                  if("1312".equals(status)) {
                     if(!this.activity.cancelled) {
                        this.activity.handler.sendEmptyMessage(24629);
                     }
                     return;
                  }
               }
            }

            if(!this.activity.cancelled) {
               this.activity.handler.sendEmptyMessage(24631);
            }
         }

      }
   }
}
