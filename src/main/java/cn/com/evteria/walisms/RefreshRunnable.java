/*
 * Refreshes the visible conversation items, then reposts itself after 1500 ms while the activity
 * is resumed, has a handler, is not scrolling (scrollState 0) and showGif is on. When any of these
 * fails, this run does not schedule another.
 */
package cn.com.evteria.walisms;

/**
 * Refresh the messages periodically
 */
class RefreshRunnable implements Runnable {
    final SmsConversationActivity activity;

    RefreshRunnable(SmsConversationActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        // The refresh happens before the conditions are checked, so each run updates at least
        // once.
        activity.updateVisibleItems();
        if (activity.resumed && activity.uiHandler != null
                && activity.scrollState == 0 && activity.showGif){
            activity.uiHandler.postDelayed(activity.refreshRunnable, 1500L);
        }
    }
}
