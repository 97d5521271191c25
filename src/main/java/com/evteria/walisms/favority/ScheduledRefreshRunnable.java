/*
 * Processes the visible list items, then posts the activity's refreshTask again after 1.5 seconds.
 * This repeats while GIF display is on, the scroll state is 0 and the activity is resumed, and any
 * failed check ends the cycle.
 */
package com.evteria.walisms.favority;

class ScheduledRefreshRunnable implements Runnable {
    final FavorityConversationActivity conversationActivity;
    ScheduledRefreshRunnable(FavorityConversationActivity activity) {
        conversationActivity = activity;
    }
    
    @Override
    public void run() {
        conversationActivity.processVisibleItems();
        if (conversationActivity.showGif && conversationActivity.handler != null
            && conversationActivity.scrollState == 0 && conversationActivity.resumed)
            conversationActivity.handler.postDelayed(conversationActivity.refreshTask, 1500L);
    }
}
