package com.evteria.walisms.settings;

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.ClientRequest;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.RequestParams;

/**
 * Registers the device at the server, as the service's RegisterThread2 does, stores the UID it
 * returns and then lets the feedback be sent.
 */
class RequestUidThread extends Thread {
	final FeedbackActivity activity;

	RequestUidThread(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.sendEmptyMessage(FeedbackHandler.MSG_BUSY);
		PreferenceStore settings = PreferenceStore.getInstance(activity.getApplicationContext());
		ClientRequest request = new ClientRequest(activity.getApplicationContext());
		request.setType(1);
		DocumentLoader lsloader = new HttpRequest("http://smsp.example/smspcontrol/ls.htm", request,
				activity.getApplicationContext(), false).send();
		boolean registered = false;
		if (lsloader != null) {
			RequestParams type = lsloader.findElement(null, "MsgType");
			if (type != null && "lsRegister".equals(type.getValue())) {
				RequestParams ret = lsloader.findElement(null, "Return");
				RequestParams uid = lsloader.findElement(null, "UID");
				if (ret != null && "0".equals(ret.getValue()) && uid != null) {
					settings.putString("UID", uid.getValue());
					settings.save();
					registered = true;
				}
			}
		}
		activity.handler.sendEmptyMessage(registered ? FeedbackHandler.MSG_UID_READY
				: FeedbackHandler.MSG_FAILED);
	}
}
