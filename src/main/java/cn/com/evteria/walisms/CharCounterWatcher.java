/*
 * Text watcher that forwards edit events to a CounterListener and, on each change, works out the
 * SMS segment count and the units left in the current segment. It then pushes that to the listener
 * as a short hint. With a null listener every callback does nothing.
 */
package cn.com.evteria.walisms;

import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;

public class CharCounterWatcher implements TextWatcher {
    private CounterListener listener;

    public CharCounterWatcher(CounterListener listener){
        this.listener = listener;
    }

    /**
     * Only the sequence is used; start, before and count are ignored. Android's calculateLength
     * returns the message count at index 0 and the units left in the current message at index 2.
     * For example, 150 plain GSM characters give "(10)/1", and 170 give two messages.
     */
    private void updateCounter(CharSequence sequence, int start, int before, int count){
        if(sequence == null || listener == null){
            return;
        }
        int[] params = SmsMessage.calculateLength(sequence, false);
        int messageCount = params[0];
        int remainingInCurrentMessage = params[2];
        StringBuilder b = new StringBuilder(20);
        b.append('(').append(remainingInCurrentMessage)
                .append(')').append('/').append(messageCount);
        listener.showCounter(b.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(listener != null){
            // The listener hears about the change before the counter is recomputed, so showCounter
            // always follows onTextChanging for the same edit.
            listener.onTextChanging(s, start, before, count);

            updateCounter(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(listener != null){
            listener.onTextEdited(s);
        }
    }

    public interface CounterListener {
        void onTextEdited(Editable s);
        void onTextChanging(CharSequence s, int start, int before, int count);
        void showCounter(String hint);
    }
}
