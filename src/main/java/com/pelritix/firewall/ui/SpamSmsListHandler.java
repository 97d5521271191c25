/*
 * Turns message codes from SpamSmsListActivity's worker threads into dialogs and toasts. Each case
 * reads or replaces the activity's progressDialog field, and some cases record pendingAction; the
 * activity is the listener passed for cancel, click and key events. Load progress arrives from
 * SpamSmsLoadThread as 768, 770 and 769, and deletion progress from DeleteAddressThread as 20480
 * and 20481.
 */
package com.pelritix.firewall.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class SpamSmsListHandler extends Handler {
	final SpamSmsListActivity activity;
	SpamSmsListHandler(final SpamSmsListActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		// 768 can arrive twice from SpamSmsLoadThread, once before and once after the inbox count
		// is known, so any earlier dialog is dismissed and a new one is made with max
		// pendingCountA.
		case 768:
			// 显示加载进度对话框
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			activity.progressDialog = new ProgressDialog(activity.themeContext);
			activity.progressDialog.setCancelable(true);
			activity.progressDialog.setOnCancelListener(activity);
			activity.progressDialog.setMessage(activity.themeContext.getString(2131362157));
			activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			activity.progressDialog.setProgress(0);
			activity.progressDialog.setMax(activity.pendingCountA);
			activity.progressDialog.show();
			break;
		// 770 advances the bar by one for each scanned message; the null check ignores steps that
		// arrive after the dialog is gone.
		case 770:
			if (activity.progressDialog != null) {
				activity.progressDialog.incrementProgressBy(1);
			}
			break;
		case 769:
			// 关闭进度对话框并显示加载结果
			activity.pendingAction = 769;
			
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			
			AlertDialog.Builder startLoadBuilder = new AlertDialog.Builder(activity.themeContext);
			startLoadBuilder.setCancelable(true);
			startLoadBuilder.setOnCancelListener(activity);
			startLoadBuilder.setTitle(2131362157);
			startLoadBuilder.setPositiveButton(2131361960, activity);
			
			// When positive, pendingRefreshes (the count of messages a rule was applied to) is
			// quoted in the message; zero uses a fixed string instead.
			if (activity.pendingRefreshes > 0) {
				startLoadBuilder.setMessage(activity.themeContext.getString(2131362160, activity.pendingRefreshes));
			} else {
				startLoadBuilder.setMessage(2131362159);
			}
			
			startLoadBuilder.show();
			break;
		case 771:
			activity.progressDialog = ProgressDialog.show(activity.themeContext, null, activity.getResources().getString(2131362156));
			activity.progressDialog.setCancelable(false);
			break;
		case 772:
			activity.pendingAction = 772;
			
			activity.progressDialog = ProgressDialog.show(activity.themeContext, null, activity.getResources().getString(2131362156));
			activity.progressDialog.setCancelable(false);
			activity.progressDialog.setOnCancelListener(activity);
			break;
		case 773:
			// 短信加载结束
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			activity.stopDeleting = true;
			activity.selectionCount = 0;
			activity.onThemeApplied();
			break;
		case 20480:
			activity.progressDialog = ProgressDialog.show(activity.themeContext, "", activity.getString(2131362193));
			activity.progressDialog.setCancelable(false);
			break;
		case 20481:
			// 20481 follows DeleteAddressThread's deletions, so the list is reloaded after the
			// messages are gone.
			activity.reloadCursor();
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			break;
		case 775:
			activity.progressDialog = ProgressDialog.show(activity.themeContext, null, activity.getResources().getString(2131362194));
			activity.progressDialog.setCancelable(false);
			// 775 and 780 route key events to the activity while staying non-cancelable, unlike
			// the other progress dialogs.
			activity.progressDialog.setOnKeyListener(activity);
			break;
		case 776:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			break;
		case 777:
			Toast.makeText(activity.themeContext, 2131362196, Toast.LENGTH_LONG).show();
			break;
		case 778:
			Toast.makeText(activity.themeContext, 2131362195, Toast.LENGTH_LONG).show();
			break;
		case 779:
			// 显示确认对话框
			activity.pendingAction = 776;
			
			Bundle configBundle = msg.getData();
			AlertDialog.Builder reasonBuilder = new AlertDialog.Builder(activity.themeContext);
			reasonBuilder.setCancelable(true);
			reasonBuilder.setTitle(2131362197);
			reasonBuilder.setPositiveButton(2131361962, activity);
			reasonBuilder.setNeutralButton(2131361963, null);
			// The body joins the bundle's detail string, a resource label, and size divided by
			// 1024 with integer division, so a size of 1536 shows as 1KB.
			reasonBuilder.setMessage(new StringBuilder(128).
					append(configBundle.getString("detail")).
					append('\n').
					append(activity.themeContext.getResources().getString(2131362052)).
					append(configBundle.getLong("size") / 1024L).
					append("KB").toString());
			reasonBuilder.show();
			break;
		case 780:
			activity.progressDialog = ProgressDialog.show(activity.themeContext, "", activity.getString(2131362207));
			activity.progressDialog.setCancelable(false);
			activity.progressDialog.setOnKeyListener(activity);
			break;
		case 781:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			Toast.makeText(activity.themeContext, 2131362208, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
}
