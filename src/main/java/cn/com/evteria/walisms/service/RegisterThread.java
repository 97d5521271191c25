package cn.com.evteria.walisms.service;

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.ClientRequest;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.NetworkStatus;
import unnamed.RequestParams;

/**
 * ConnectService's registration (the request RegisterThread2 makes for WaliSmsService): asks the
 * server for a UID and stores it, then goes on to the update check. Without a network or a UID
 * the service stops.
 */
class RegisterThread extends Thread {
    final ConnectService service;

    RegisterThread(ConnectService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (NetworkStatus.getInstance(service).getNetworkState() == -1) {
            service.finish();
            return;
        }
        PreferenceStore settings = service.settings;
        ClientRequest request = new ClientRequest(service);
        request.setType(1);
        DocumentLoader loader = new HttpRequest("http://smsp.example/smspcontrol/ls.htm", request, service, false).send();
        RequestParams type = loader != null ? loader.findElement(null, "MsgType") : null;
        if (type != null && "lsRegister".equals(type.getValue())) {
            RequestParams ret = loader.findElement(null, "Return");
            RequestParams uid = loader.findElement(null, "UID");
            if (ret != null && "0".equals(ret.getValue()) && uid != null) {
                settings.putString("UID", uid.getValue());
                settings.save();
                service.startSync();
                return;
            }
        }
        service.finish();
    }
}
