/*
 * Offers the message list itself as an available focus target when this is posted and run.
 */
package cn.com.evteria.walisms;

/**
 * Request focus
 */
class FocusRunnable implements Runnable {
    final SmsConversationActivity activity;

    FocusRunnable(SmsConversationActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageList.focusableViewAvailable(activity.messageList);
    }
}
