/*
 * Decides on each run whether an upgrade check is due, using the "update_time" compact date in the
 * preferences. When no check is due and a "UID" exists, it posts 8197 to the service's work
 * handler and may reopen a deferred update dialog once "half_version_update_time" has passed,
 * filling it from version details saved in the preferences. When a check is due, the service is
 * not booted and a UID exists, it sends a type-7 request to the upgrade endpoint, opens
 * QUpdateDialog for Status "1310", records the outcome through saveUpdateTime and posts 8197 after
 * a response. The service's booted field acts as a busy flag for the check and is set back to
 * false on every return after it is set.
 */
package cn.com.evteria.walisms.service;

import android.content.Intent;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.QUpdateDialog;

import unnamed.ClientRequest;
import unnamed.DateUtils;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.NetworkStatus;
import unnamed.RequestParams;
import android.util.Base64;

class UpdateCheckThread2 extends Thread {
    final WaliSmsService service;

    UpdateCheckThread2(WaliSmsService service2) {
        this.service = service2;
    }

    public void run() {
        String str;
        boolean updateTimesStatus;
        int child;
        PreferenceStore settings = PreferenceStore.getInstance(WaliSmsService.instance);
        String time = settings.getString("update_time");
        String todayStr = DateUtils.formatCompactDate(null);
        if (time != null) {
            // A missing update_time also counts as due. A due check drops any pending
            // deferred-dialog date.
            if (todayStr != null && todayStr.compareToIgnoreCase(time) >= 0) {
                str = todayStr;
                updateTimesStatus = true;
                settings.remove("half_version_update_time");
                settings.save();
            } else {
                str = todayStr;
                updateTimesStatus = false;
            }
        } else {
            updateTimesStatus = true;
            str = todayStr;
        }
        String uid = settings.getString("UID");
        if (!updateTimesStatus) {
            if (uid != null) {
                if (this.service.workHandler != null) {
                    this.service.workHandler.sendEmptyMessage(8197);
                }
                String halfUpdaeTime = settings.getString("half_version_update_time");
                // The deferred dialog opens when today's date string sorts at or after the stored
                // one. The stored date is removed first, so the dialog opens once for that date.
                if (halfUpdaeTime != null && str.compareToIgnoreCase(halfUpdaeTime) >= 0) {
                    settings.remove("half_version_update_time");
                    settings.save();
                    Intent checkUpdateIntent = new Intent(this.service, QUpdateDialog.class);
                    checkUpdateIntent.setFlags(268435456);
                    // 1082130432 combines FLAG_ACTIVITY_NO_HISTORY and
                    // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS. half_time is true only for this reopened
                    // dialog; the dialog built after a live check does not set it.
                    checkUpdateIntent.addFlags(1082130432);
                    checkUpdateIntent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionNummber", settings.getString("version_number"));
                    checkUpdateIntent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionSize", settings.getString("version_size"));
                    checkUpdateIntent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionDescription", settings.getString("version_description"));
                    checkUpdateIntent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.DowloadPath", settings.getString("version_download_path"));
                    checkUpdateIntent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.half_time", true);
                    this.service.startActivity(checkUpdateIntent);
                    return;
                }
                return;
            }
            return;
        } else if (!this.service.booted && uid != null) {
            // booted is set before the network test, so a second run that starts meanwhile skips
            // the check. When the state is -1, booted is reset so a later run can try again.
            this.service.booted = true;
            NetworkStatus networkStatus = NetworkStatus.getInstance(this.service.getBaseContext());
            if (networkStatus.getNetworkState() == -1) {
                this.service.booted = false;
                return;
            }
            ClientRequest request = new ClientRequest(WaliSmsService.instance);
            request.setType(7);
            DocumentLoader checkUpdateloader = new HttpRequest("http://oss.example/osscontrol/upgrade.htm", request, WaliSmsService.instance, false).send();
            if (checkUpdateloader == null) {
                // With no response, saveUpdateTime gets false, booted is cleared and no 8197 is
                // posted.
                this.service.saveUpdateTime(false);
                this.service.booted = false;
            } else {
                RequestParams ret = checkUpdateloader.findElement(null, "Return");
                if (ret != null && "0".equals(ret.getValue())) {
                    RequestParams status = checkUpdateloader.findElement(null, "Status");
                    if ("0".equals(ret.getValue())) {
                        Intent checkUpdateIntent2 = new Intent(this.service, QUpdateDialog.class);
                        // Status "1310" shows the dialog and saves with false, and "1312" saves
                        // with false. Any other status saves with true, as does a Return other
                        // than "0".
                        if ("1310".equals(status.getValue())) {
                            RequestParams verInfo = checkUpdateloader.findElement(null, "ClientVersion");
                            for (int i = 0; i < verInfo.getChildCount(); i++) {
                                RequestParams info = verInfo.getChild(i);
                                String infoStr = info.getName();
                                if ("VersionNumber".equals(infoStr)) {
                                    checkUpdateIntent2.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionNummber", info.getValue());
                                } else if ("VersionSize".equals(infoStr)) {
                                    checkUpdateIntent2.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionSize", info.getValue());
                                } else if ("MessagePage".equals(infoStr)) {
                                    String curl = info.getValue();
                                    if (curl == null || curl.length() <= 0) {
                                        checkUpdateIntent2.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionDescription", "");
                                    } else {
                                        // MessagePage holds Base64 text, which is decoded with the
                                        // default charset into the description. An empty value
                                        // gives "".
                                        checkUpdateIntent2.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionDescription", new String(Base64.decode(curl, Base64.DEFAULT)));
                                    }
                                }
                            }
                            this.service.saveUpdateTime(false);
                            RequestParams download = checkUpdateloader.findElement(null, "DownloadFile");
                            child = 0;
                            // Only the first DownloadPath child is used, because the loop stops as
                            // soon as it finds one.
                            while (true) {
                                if (child >= download.getChildCount()) {
                                    break;
                                }
                                RequestParams info2 = download.getChild(child);
                                if ("DownloadPath".equals(info2.getName())) {
                                    checkUpdateIntent2.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.DowloadPath", info2.getValue());
                                    break;
                                }
                                child++;
                            }
                            // FLAG_ACTIVITY_NEW_TASK (268435456) is needed to start an activity
                            // from a service context.
                            checkUpdateIntent2.setFlags(268435456);
                            checkUpdateIntent2.addFlags(1082130432);
                            this.service.startActivity(checkUpdateIntent2);
                            this.service.booted = false;
                        } else if ("1312".equals(status.getValue())) {
                            this.service.saveUpdateTime(false);
                        } else {
                            this.service.saveUpdateTime(true);
                        }
                    }
                } else {
                    this.service.saveUpdateTime(true);
                }
                // This line runs for every non-null response, whichever branch ran above, so
                // booted is always cleared before 8197 is posted.
                this.service.booted = false;
                if (uid != null && this.service.workHandler != null) {
                    this.service.workHandler.sendEmptyMessage(8197);
                }
            }
        }
    }
}
