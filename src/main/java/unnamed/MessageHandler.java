/*
 * On message code 2, posts a new code-2 message carrying its owner to the owner's outer handler;
 * other codes are ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
    final TaskManager.HandlerOwner owner;

    MessageHandler(TaskManager.HandlerOwner owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                Message.obtain(owner.outer.handler, 2, owner).sendToTarget();
            break;
        }
    }
}
