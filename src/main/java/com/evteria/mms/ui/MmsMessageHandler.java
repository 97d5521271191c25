/*
 * Turns each what-0 message into one child of the owning MmsView's content layout, choosing the
 * renderer from the ct content type; built without a looper argument, it runs on the thread that
 * created the view.
 */
package com.evteria.mms.ui;

import android.os.Handler;
import android.os.Message;

class MmsMessageHandler extends Handler {

	final MmsView view;
	
	MmsMessageHandler(MmsView view){
		super();
		this.view = view;
	}
	
	
	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 0:
			String ct = msg.getData().getString("ct");
			int id = msg.getData().getInt("id");
			if ("text/plain".equalsIgnoreCase(ct)) {
				
				// Above version 4 the text travels in the bundle; otherwise it is read from the
				// part id.
				if (this.view.mmsVersion > 4){
					String txt = msg.getData().getString("text");
					this.view.appendText(this.view.contentLayout, txt);
				}else{
					this.view.appendTextPart(this.view.contentLayout, id);
				}

			} else if ("image/jpeg".equalsIgnoreCase(ct)
					|| "image/png".equalsIgnoreCase(ct)) {
				this.view.appendImagePart(this.view.contentLayout, id);
			} else if ("image/gif".equalsIgnoreCase(ct)) {
				this.view.appendGifPart(this.view.contentLayout, id);
			}
			break;
		}
	}
}
