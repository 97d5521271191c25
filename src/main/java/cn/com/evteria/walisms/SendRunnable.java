/*
 * Builds the outgoing message from the captured recipient values and three strings, then tells the
 * activity that sending has finished.
 */
package cn.com.evteria.walisms;

class SendRunnable implements Runnable {
    final ComposeMessageActivity activity;
    final String[] values;
    final String firstValue;
    final String secondValue;
    final String thirdValue;

    SendRunnable(ComposeMessageActivity activity,
                 String[] values, String firstValue, String secondValue, String thirdValue){
        this.activity = activity;
        this.values = values;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    public void run() {
        activity.initMessage(values, firstValue, secondValue, thirdValue);

        // Called only after initMessage returns, so the finish step never runs before the message
        // is set up.
        activity.onSendFinished();
    }
}
