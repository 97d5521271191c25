package cn.com.evteria.walisms.service;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.com.evteria.walisms.R;

/**
 * Main-thread results of SmsReceiverService for sent messages: 0 sent, 2 failed, 3 a scheduled
 * message failed (its notification is shown too).
 */
class SmsReceiverHandler extends Handler {
    final SmsReceiverService service;

    SmsReceiverHandler(SmsReceiverService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                Toast.makeText(service, R.string.send_failed, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(service, R.string.send_failed, Toast.LENGTH_SHORT).show();
                NotificationHelper.sendMethod(service, "schedule_sms_send_fail");
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
