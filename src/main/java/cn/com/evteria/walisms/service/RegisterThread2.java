/*
 * Registers the client with the ls endpoint using a type-1 request. When the reply is an accepted
 * "lsRegister" message, it saves the returned "UID" that the attachment and update threads
 * require. When the network state is -1, the thread stops if the "first" setting exists. Otherwise
 * it calls SdkVersion.reset inside a "changing_network" marker and still sends the request.
 */
package cn.com.evteria.walisms.service;

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.ClientRequest;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.NetworkStatus;
import unnamed.RequestParams;
import unnamed.SdkVersion;

class RegisterThread2 extends Thread {
    final WaliSmsService service;

    RegisterThread2(WaliSmsService service2) {
        this.service = service2;
    }

    public void run() {
        NetworkStatus networkStatus = NetworkStatus.getInstance(this.service.getBaseContext());
        PreferenceStore settings = PreferenceStore.getInstance(WaliSmsService.instance);
        if (networkStatus.getNetworkState() == -1) {
            if (settings.getString("first") != null) {
                return;
            }
            // The marker exists only while reset runs and is removed as soon as it returns.
            settings.putString("changing_network", "changing_network");
            SdkVersion.reset(WaliSmsService.instance);
            settings.remove("changing_network");
        }
        ClientRequest request = new ClientRequest(WaliSmsService.instance);
        request.setType(1);
        DocumentLoader lsloader = new HttpRequest("http://smsp.example/smspcontrol/ls.htm", request, WaliSmsService.instance, false).send();
        // A null document means no response, which leaves type null, so nothing is stored.
        RequestParams type = lsloader != null ? lsloader.findElement(null, "MsgType") : null;
        if (type != null && "lsRegister".equals(type.getValue())) {
            RequestParams ret = lsloader.findElement(null, "Return");
            RequestParams uid = lsloader.findElement(null, "UID");
            // The UID is stored only when Return is "0" and a UID element exists. Any other reply
            // keeps the previous value.
            if (ret != null && "0".equals(ret.getValue()) && uid != null) {
                settings.putString("UID", uid.getValue());
                settings.save();
            }
        }
    }
}
