package unnamed;

import android.content.Context;

import com.evteria.walisms.ui.PreferenceStore;

import java.util.ArrayList;

/**
 * A request to the vendor's servers. Under the "request" root it carries the message type, the
 * client version, the user id the registration server gave (when one is stored) and the
 * parameters in the order they were put.
 */
public class ClientRequest extends XmlRequest {
    private final Context context;
    private int type;
    private final ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

    public ClientRequest(Context context) {
        this.context = context;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void putParam(String name, String value) {
        params.add(new Pair<String, String>(name, value));
    }

    @Override
    protected void populateRequest(RequestParams rp) {
        addChild(rp, "MsgType", String.valueOf(type));
        addChild(rp, "ClientVersion", "ANDROIDWLDX_3.8.0");
        String uid = PreferenceStore.getInstance(context).getString("UID");
        if (uid != null) {
            addChild(rp, "UID", uid);
        }
        for (Pair<String, String> param : params) {
            addChild(rp, param.first, param.second);
        }
    }
}
