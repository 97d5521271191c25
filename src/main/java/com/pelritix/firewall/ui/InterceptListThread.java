/*
 * Deletes the activity's selected firewall rules on a background thread. It brackets the loop with
 * show and dismiss messages to the activity's handler, so all UI changes run on the handler's
 * thread.
 */
package com.pelritix.firewall.ui;

import unnamed.FirewallRules;

class InterceptListThread extends Thread
{
	final InterceptListActivity activity;
	static final int MSG_SHOW_PROGRESS = 20480;
	static final int MSG_DISMISS_PROGRESS = 20481;
	
	InterceptListThread(InterceptListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		super.run();
		
		// With no handler, the rules are still deleted, but no dialog, mode reset or reload
		// happens.
		if (activity.handler != null)
			activity.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		for (int i = 0, icount = activity.selectedIds.size(); i < icount; i++)
			FirewallRules.deleteRule(activity.selectedIds.get(i).longValue());
		if (activity.handler != null)
			activity.handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
	}
}
