/*
 * Starts sends through the shared preference manager and tracks their completion through
 * EventDispatcher events. start creates a SingleSender, which wraps a new DataUpdater, listens for
 * TYPE_3 events and registers the updater with PrefsManager; when an event for that updater
 * reports status 2, its handler gets message 1. sendRequest does the same for the request field
 * through a BatchSender. That sender fills its FollowUpRequest from the updater's cached data and
 * last info, and it signals message 2 on status 8. init must be called first.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

public class SmsSendController {
    /**
     * Static, so calling init on any instance replaces the callback for every controller.
     */
    static SendCallback callback = null;
    private Context context = null;

    public interface SendCallback {
        public void onResult(boolean succ, String msg, long msgId);

        public void onStateChanged(boolean showProgress);
    }

    DataUpdater request = null;

    class SingleSender extends TaskManager.HandlerOwner implements EventDispatcher.DispatchListener {
        public DataUpdater updater;
        private Handler handler = new CallbackHandler(this);

        private SingleSender() {
            super(SmsSendController.this);
        }

        public void send(Context context, boolean needFinishPub) {
            updater = new DataUpdater(needFinishPub);
            EventDispatcher.getInstance().addListener(
                    EventDispatcher.TYPE_3, this,
                    1342177279);
            PrefsManager.getInstance().register(updater);
        }

        @Override
        public int handle(int eventType, Object param1, Object param2) {
            if (eventType == EventDispatcher.TYPE_3) {
                // Events are matched by identity, so each sender reacts only to its own updater.
                if (param2 == updater) {
                    switch (updater.getStatus()) {
                        case 2:
                            handler.sendEmptyMessage(1);
                    }
                }
            }
            // Returns 1 for every event, whether it was handled or not.
            return 1;
        }
    }

    class BatchSender extends TaskManager.HandlerOwner implements EventDispatcher.DispatchListener {
        public FollowUpRequest followUpRequest = new FollowUpRequest();
        private Handler handler = new MessageHandler(this);

        private BatchSender() {
            super(SmsSendController.this);
        }

        public void send(DataUpdater updater) {
            EventDispatcher.getInstance().addListener(
                    EventDispatcher.TYPE_3, this,
                    1342177279);
            PrefsManager prefsManager = PrefsManager.getInstance();
            followUpRequest.put(updater.getCachedData(), updater.getLastInfo());
            prefsManager.register(followUpRequest);
        }

        @Override
        public int handle(int eventType, Object param1, Object param2) {
            if (eventType == EventDispatcher.TYPE_3) {
                if (param2 == followUpRequest) {
                    switch (followUpRequest.getStatus()) {
                        case 8:
                            handler.sendEmptyMessage(2);
                    }
                }
            }
            return 1;
        }
    }

    Handler handler = new ControllerHandler(this);

    public void init(Context context, SendCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    public synchronized boolean start() {
        SingleSender sender = new SingleSender();
        sender.send(context, false);
        return true;
    }

    public synchronized boolean sendRequest() {
        // Passes the request field, which starts as null. send dereferences it, so the field must
        // be assigned before this call.
        new BatchSender().send(request);
        return true;
    }
}
