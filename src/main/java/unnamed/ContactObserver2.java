package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

class ContactObserver2 extends ContentObserver {
    final ThreadDraftCache syncer;

    ContactObserver2(final ThreadDraftCache syncer, final Handler handler) {
        super(handler);
        this.syncer = syncer;
    }

    @Override
    public void onChange(boolean selfUpdate) {
        long tmpTime = syncer.lastUpdateTime;

        // The timestamp moves on every change, so changes that keep arriving under ten seconds
        // apart never trigger a reload.
        syncer.lastUpdateTime = System.currentTimeMillis();

        // reload at most once per ten seconds
        if (Math.abs(syncer.lastUpdateTime - tmpTime) >= 10000L) {
            syncer.startReloadThread();
        }
    }
}
