/*
 * Broadcast receiver whose onReceive does nothing, so any intent delivered to it is accepted and
 * ignored.
 */
package com.drarivik.kinghelper.firewall.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 广播监听，收到广播后不做任何处理
 */
public class FakeSmsFirewallBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
