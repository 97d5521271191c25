package cn.com.evteria.walisms.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Receives the delivery report of a sent SMS (the intent's data is the message's row, extra
 * "pdu" the status report) and stores the report's status in the row's status column.
 */
public class MessageStatusReceiver extends BroadcastReceiver {
    public static final String MESSAGE_STATUS_RECEIVED_ACTION =
            "cn.com.evteria.walisms.service.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MESSAGE_STATUS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Uri messageUri = intent.getData();
        byte[] pdu = intent.getByteArrayExtra("pdu");
        if (messageUri == null || pdu == null) {
            return;
        }
        String format = intent.getStringExtra("format");
        SmsMessage message = format != null ? SmsMessage.createFromPdu(pdu, format)
                : SmsMessage.createFromPdu(pdu);
        if (message == null) {
            return;
        }
        ContentValues values = new ContentValues(1);
        values.put("status", message.getStatus());
        try {
            context.getContentResolver().update(messageUri, values, null, null);
        } catch (Exception e) {
            Log.e("MessageStatusReceiver", "Failed to update status of " + messageUri, e);
        }
    }
}
