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

        // The timestamp moves only when a reload starts, so changes that keep arriving under ten
        // seconds apart still trigger a reload every ten seconds.
        long now = System.currentTimeMillis();

        // reload at most once per ten seconds
        if (Math.abs(now - tmpTime) >= 10000L) {
            syncer.lastUpdateTime = now;
            syncer.startReloadThread();
        }
    }
}
