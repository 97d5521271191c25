package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the contacts provider for ContactCache2 and flags the cache for reloading on a change.
 */
class ContactsObserverHandler extends ContentObserver {
    final ContactCache2 cache;

    ContactsObserverHandler(ContactCache2 cache, Handler handler) {
        super(handler);
        this.cache = cache;
    }

    @Override
    public void onChange(boolean selfChange) {
        synchronized (cache.lock) {
            if (!cache.refreshPending) {
                cache.refreshPending = true;
                cache.startLoader();
            }
        }
    }
}
