package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Shows and cancels the status-bar notifications of WaliSmsService. Each show builds a
 * NotificationHelper for the given id; showing the same id again replaces that notification.
 */
public class SmsNotifier {
    private Context context;
    private final NotificationOptions options = new NotificationOptions();
    private final ArrayList<NotificationHelper> entries = new ArrayList<NotificationHelper>(4);

    public SmsNotifier(Context context) {
        this.context = context;
    }

    /** Shows a notification with sound and vibration as the preferences say. */
    public NotificationHelper show(int icon, Intent intent, String tickerText, String title,
            String detail, int id) {
        return show(icon, intent, tickerText, title, detail, id, false, -1);
    }

    /**
     * @param silent true shows it without sound and vibration
     * @param count  number shown on the notification, none when below 1
     */
    public synchronized NotificationHelper show(int icon, Intent intent, String tickerText,
            String title, String detail, int id, boolean silent, int count) {
        if (context == null) {
            return null;
        }
        NotificationHelper entry = new NotificationHelper(context, intent, icon, tickerText,
                detail, title, id, options, null);
        if (count > 0) {
            entry.setNumber(count);
        }
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).getId() == id) {
                entries.remove(i);
            }
        }
        entries.add(entry);
        entry.show(silent);
        return entry;
    }

    public synchronized void cancel(NotificationHelper entry) {
        if (entry != null) {
            entry.cancel();
            entries.remove(entry);
        }
    }

    /** Forgets the notifications shown so far (they stay on the status bar) and the context. */
    public synchronized void release() {
        entries.clear();
        context = null;
    }
}
