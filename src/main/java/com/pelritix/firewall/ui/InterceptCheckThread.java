/*
 * Resolves a name for InterceptDialog's phone number off the UI thread and ends the dialog with
 * it. It sends 20480 so the dialog's handler shows a progress dialog, then tries
 * AreaLookup.findAreaInfo. A hit sends 20481, sets RESULT_OK with CONTACT_NAME and the number, and
 * finishes the dialog.
 */
package com.pelritix.firewall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import unnamed.AreaLookup;
import unnamed.ContactInfo2;
import unnamed.ContactNameResolver;

class InterceptCheckThread extends Thread {
	final InterceptDialog dialog;
	InterceptCheckThread(final InterceptDialog dialog) {
		super();
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		super.run();
		Handler startHandler = dialog.handler;
		if (startHandler != null) {
			startHandler.sendEmptyMessage(20480);
		}
		
		AreaLookup areaLookup = AreaLookup.getInstance(dialog.getApplicationContext());
		ContactInfo2 contactInfo = areaLookup.findAreaInfo(dialog.phoneNumber, true);
		if (contactInfo != null) {
			Handler doneHandler = dialog.handler;
			if (doneHandler != null) {
				doneHandler.sendEmptyMessage(20481);
			}
			Intent intent = new Intent();
			intent.putExtra("CONTACT_NAME", contactInfo.name);
			intent.putExtra("cn.com.evteria.walisms.phone_number", dialog.phoneNumber);
			dialog.setResult(Activity.RESULT_OK, intent);
			dialog.finish();
		} else {
			// 本地未找到时在界面线程中继续解析联系人名称
			ContactNameResolver resolver = new ContactNameResolver(dialog.handler, dialog.phoneNumber, 0, 0, 0L, dialog);
			resolver.setNotifyArea(false);
			resolver.setNotifyPerson(false);
			resolver.setSources(areaLookup.getStore(), areaLookup.getAreaSource());
			dialog.runOnUiThread(resolver);
		}
	}
}
