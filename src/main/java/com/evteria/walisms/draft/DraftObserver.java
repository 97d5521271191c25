/*
 * Reacts to content changes. While the activity is composing, it only sets pendingReload. When
 * selectedMenuId is 25, it resets that to -1 and reloads at once. Otherwise it posts message 24577
 * two seconds later and drops any pending copy, so a burst of changes causes one reload.
 */
package com.evteria.walisms.draft;

import android.database.ContentObserver;
import android.os.Handler;

class DraftObserver extends ContentObserver{
	final DraftActivity activity;
	DraftObserver(DraftActivity activity,Handler handler) {
		super(handler);
		this.activity = activity;
	}
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if(activity.composing){
			activity.pendingReload = true;
		}else{
			if(25 == activity.selectedMenuId){
				activity.selectedMenuId = -1;
				activity.loadDrafts();
			}else{
				if(activity.handler != null){
					// Debounce reloads: message 24577 triggers a new draft query
					if(activity.handler.hasMessages(24577)){
						activity.handler.removeMessages(24577);
					}
					activity.handler.sendEmptyMessageDelayed(24577,  2*1000);
				}
			}
		}	
	}
}
