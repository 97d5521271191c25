package cn.com.evteria.walisms.service;

import android.content.Intent;

import com.evteria.walisms.ui.QUpdateDialog;

import unnamed.ClientRequest;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.NetworkStatus;
import unnamed.RequestParams;
import android.util.Base64;

/**
 * ConnectService's update check (the request UpdateCheckThread2 makes for WaliSmsService): asks
 * the upgrade server for a newer version and offers it in QUpdateDialog, stores the next check
 * date, then goes on to the usage report. Without a network the service stops.
 */
class UpdateCheckThread extends Thread {
    final ConnectService service;

    UpdateCheckThread(ConnectService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (NetworkStatus.getInstance(service).getNetworkState() == -1) {
            service.finish();
            return;
        }
        ClientRequest request = new ClientRequest(service);
        request.setType(7);
        DocumentLoader loader = new HttpRequest("http://oss.example/osscontrol/upgrade.htm", request, service, false).send();
        RequestParams ret = loader == null ? null : loader.findElement(null, "Return");
        if (ret != null && "0".equals(ret.getValue())) {
            RequestParams status = loader.findElement(null, "Status");
            if (status != null && "1310".equals(status.getValue())) {
                Intent intent = new Intent(service, QUpdateDialog.class);
                RequestParams verInfo = loader.findElement(null, "ClientVersion");
                for (int i = 0; verInfo != null && i < verInfo.getChildCount(); i++) {
                    RequestParams info = verInfo.getChild(i);
                    String name = info.getName();
                    if ("VersionNumber".equals(name)) {
                        intent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionNummber", info.getValue());
                    } else if ("VersionSize".equals(name)) {
                        intent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionSize", info.getValue());
                    } else if ("MessagePage".equals(name)) {
                        String page = info.getValue();
                        intent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionDescription",
                                page == null || page.length() <= 0 ? "" : new String(Base64.decode(page, Base64.DEFAULT)));
                    }
                }
                RequestParams download = loader.findElement(null, "DownloadFile");
                for (int i = 0; download != null && i < download.getChildCount(); i++) {
                    RequestParams info = download.getChild(i);
                    if ("DownloadPath".equals(info.getName())) {
                        intent.putExtra("cn.com.evteria.walisms.QUpDateMessageDialog.DowloadPath", info.getValue());
                        break;
                    }
                }
                intent.setFlags(268435456);
                intent.addFlags(1082130432);
                service.startActivity(intent);
            }
        }
        service.saveUpdateTime();
        service.startStatistics();
    }
}
