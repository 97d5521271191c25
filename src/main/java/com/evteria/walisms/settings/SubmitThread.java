package com.evteria.walisms.settings;

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.ClientRequest;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.RequestParams;

/**
 * Sends the feedback text with the contact, the reason code and the stored device details
 * (IMEI, IMSI, model) to the server; a Return of "0" means it was taken.
 */
class SubmitThread extends Thread {
	final FeedbackActivity activity;

	SubmitThread(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.sendEmptyMessage(FeedbackHandler.MSG_BUSY);
		PreferenceStore prefStore = PreferenceStore.getInstance(activity.getApplicationContext());
		ClientRequest request = new ClientRequest(activity.getApplicationContext());
		request.setType(3);
		request.putParam("Content", activity.content);
		request.putParam("Contact", activity.contact);
		request.putParam("Reason", String.valueOf(activity.reasonCode));
		request.putParam("IMEI", prefStore.getString("IMEI"));
		request.putParam("IMSI", prefStore.getString("IMSI"));
		request.putParam("UA", prefStore.getString("UA"));
		DocumentLoader loader = new HttpRequest("http://smsp.example/smspcontrol/ls.htm", request,
				activity.getApplicationContext(), false).send();
		boolean sent = false;
		if (loader != null) {
			RequestParams ret = loader.findElement(null, "Return");
			sent = ret != null && "0".equals(ret.getValue());
		}
		activity.handler.sendEmptyMessage(sent ? FeedbackHandler.MSG_SENT : FeedbackHandler.MSG_FAILED);
	}
}
