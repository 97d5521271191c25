package unnamed;

import android.os.Handler;
import android.os.Message;

/**
 * Main-thread handler of a SingleSender: its check finished (what 1) is forwarded to the
 * controller's handler with the sender as obj.
 */
class CallbackHandler extends Handler {
    final TaskManager.HandlerOwner owner;

    CallbackHandler(TaskManager.HandlerOwner owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Message.obtain(owner.outer.handler, 1, owner).sendToTarget();
                break;
        }
    }
}
