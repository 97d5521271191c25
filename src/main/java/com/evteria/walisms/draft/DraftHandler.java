/*
 * Handles two message codes for DraftActivity on the handler's thread. Code 16 copies
 * activity.drafts into pendingDrafts, the list the adapter displays. On first use it creates the
 * adapter and attaches it to listView; after that it only refreshes it. Code 24577 starts a new
 * query through loadDrafts, and DraftObserver posts it with a delay.
 */
package com.evteria.walisms.draft;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class DraftHandler extends Handler {
	final DraftActivity activity;

	DraftHandler(DraftActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 16:
			// Loaded drafts are ready: copy them and bind the list
			if (this.activity.draftAdapter != null) {
				// The old list is invalidated before pendingDrafts is cleared and refilled below.
				this.activity.draftAdapter.notifyDataSetInvalidated();
			}
			if (this.activity.pendingDrafts == null) {
				this.activity.pendingDrafts = new ArrayList<DraftItem>(16);
			} else {
				this.activity.pendingDrafts.clear();
			}
			for (DraftItem pendingDraft : activity.drafts) {
				this.activity.pendingDrafts.add(pendingDraft);
			}
			if (this.activity.draftAdapter == null) {
				this.activity.draftAdapter = new DraftAdapter(this.activity,
						this.activity.pendingDrafts,
						this.activity.styleValue);
				this.activity.listView
						.setAdapter(this.activity.draftAdapter);
			} else {
				this.activity.draftAdapter.refresh();
			}
			break;
		case 24577:
			this.activity.loadDrafts();
			break;
		}
	}
}
