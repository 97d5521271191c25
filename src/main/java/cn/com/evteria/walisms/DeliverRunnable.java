/*
 * Runs message delivery for the compose screen. When the activity has a positive thread id, the
 * thread is first marked in ThreadDraftCache, then deliverMessages is called with the captured
 * values.
 */
package cn.com.evteria.walisms;

import unnamed.ThreadDraftCache;

class DeliverRunnable implements Runnable {
    final ComposeMessageActivity activity;
    final String[] values;
    final String firstValue;

    DeliverRunnable(ComposeMessageActivity activity, String[] values, String firstValue){
        this.activity = activity;
        this.values = values;
        this.firstValue = firstValue;
    }

    @Override
    public void run() {
        // threadId is read when run, not when built, so it reflects any thread assigned in
        // between.
        if(activity.threadId > 0){
            ThreadDraftCache.getInstance().updateDraftState(activity.threadId, true);
        }
        activity.deliverMessages(values, firstValue, activity.threadId);
    }
}
