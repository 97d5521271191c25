package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the SIM contacts (ADN) and reloads them 30 seconds after the last change, the same way
 * ContactObserver does for the phone contacts.
 */
class DelayedRefreshObserver extends ContentObserver {
  final SimContactsManager manager;

  DelayedRefreshObserver(SimContactsManager paramManager, Handler paramHandler) {
    super(paramHandler);
    manager = paramManager;
  }

  /**
   * Debounces changes: each one cancels the pending reload and schedules it 30 seconds out, so a
   * burst causes one reload.
   */
  @Override
  public void onChange(boolean paramBoolean) {
    if (manager.refreshHandler == null) {
      manager.refreshHandler = manager.new RefreshHandler();
    } else {
      manager.refreshHandler.removeMessages(0);
    }
    manager.refreshHandler.sendEmptyMessageDelayed(0, 30000L);
  }
}
