package com.evteria.walisms.favority;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class FavorityMessageHandler extends Handler {
	final FavoritySmsActivity activity;

	FavorityMessageHandler(FavoritySmsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 24582:
			activity.progressDialog = ProgressDialog.show(activity.context, "",
					activity.getString(2131362193));
			activity.progressDialog.setCancelable(true);
			activity.progressDialog.setOnKeyListener(activity);
			break;
		case 24583:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			Toast.makeText(activity.context, 2131362264, Toast.LENGTH_SHORT)
					.show();
			break;
		case 24584:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			Toast.makeText(activity.context, 2131362265,
					Toast.LENGTH_SHORT).show();
			break;
		}

	}

}
