/*
 * Handler for InterceptDialog's progress dialog and final result: 20480 shows a non-cancelable
 * progress dialog, 20481 dismisses it and clears the field, and 24655 ends the dialog with a
 * contact name taken from the message data.
 */
package com.pelritix.firewall.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class InterceptDialogHandler extends Handler {
	final InterceptDialog dialog;
	InterceptDialogHandler(final InterceptDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 20480:
			dialog.progressDialog = ProgressDialog.show(dialog, null, dialog.getResources().getString(2131362187));
			dialog.progressDialog.setCancelable(false);
			break;
		case 20481:
			dialog.progressDialog.dismiss();
			dialog.progressDialog = null;
			break;
		case 24655:
			// 20481 is only queued, so the progress dialog is dismissed after finish below has
			// been called.
			if (dialog.handler != null) {
				dialog.handler.sendEmptyMessage(20481);
			}
			
			String contactName = msg.getData().getString("CONTACT_NAME");
			if (contactName == null) {
				contactName = dialog.phoneNumber;
			}
			
			Intent intent = new Intent();
			intent.putExtra("CONTACT_NAME", contactName);
			intent.putExtra("cn.com.evteria.walisms.phone_number", dialog.phoneNumber);
			dialog.setResult(Activity.RESULT_OK, intent);
			dialog.finish();
			break;
		default:
			break;
		}
	}
}
