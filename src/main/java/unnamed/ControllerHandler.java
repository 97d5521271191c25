package unnamed;

import android.os.Handler;
import android.os.Message;

/**
 * Main-thread handler of SmsSendController. What 1: an update check finished; its updater becomes
 * the request sendRequest installs, and the callback hears whether there is something to install
 * (the description and total size). What 2: the install finished; the callback hears whether it
 * succeeded.
 */
class ControllerHandler extends Handler {
    final SmsSendController controller;

    ControllerHandler(SmsSendController controller) {
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                SmsSendController.SingleSender sender = (SmsSendController.SingleSender) msg.obj;
                controller.request = sender.updater;
                DataUpdater.UpdateInfo info = sender.updater.getUpdateInfo();
                if (SmsSendController.callback == null) {
                    break;
                }
                if (sender.updater.getErrorCode() == 0 && info != null && info.totalSize > 0) {
                    SmsSendController.callback.onResult(true, describe(info), info.totalSize);
                } else {
                    SmsSendController.callback.onResult(false, null, 0L);
                }
                break;
            }
            case 2: {
                SmsSendController.BatchSender sender = (SmsSendController.BatchSender) msg.obj;
                if (SmsSendController.callback != null) {
                    SmsSendController.callback.onStateChanged(
                            sender.followUpRequest.getErrorCode() == 0);
                }
                break;
            }
        }
    }

    /** The update's description, or else the names of the files to update, one a line. */
    private static String describe(DataUpdater.UpdateInfo info) {
        if (info.description != null && info.description.length() > 0) {
            return info.description;
        }
        StringBuilder sb = new StringBuilder();
        for (String name : info.names) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(name);
        }
        return sb.toString();
    }
}
