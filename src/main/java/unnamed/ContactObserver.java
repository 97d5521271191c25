/*
 * Debounces content changes into one refresh: each change cancels any pending message 0 on the
 * cache's RefreshHandler, creating the handler on first use, then reposts it 30 seconds out.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

class ContactObserver extends ContentObserver {
  final ContactCache cache;

  ContactObserver(ContactCache paramContactCache, Handler paramHandler) {
    super(paramHandler);
    cache = paramContactCache;
  }

  @Override
  public void onChange(boolean paramBoolean) {
    if (cache.handler == null) {
      cache.handler = cache.new RefreshHandler();
    } else {
      cache.handler.removeMessages(0);
    }
    cache.handler.sendEmptyMessageDelayed(0, 30000L);
  }
}
