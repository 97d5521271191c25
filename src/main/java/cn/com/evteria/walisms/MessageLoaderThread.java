/*
 * Background thread that walks every SMS in the thread for one address, newest first, and applies
 * the firewall rule SmsUtils.parse returns for each row, skipping rows where it returns null.
 * FirewallRules is opened with the application context before the query. The work is bracketed by
 * two UI handler messages, each skipped when the handler is null.
 */
package cn.com.evteria.walisms;

import android.database.Cursor;

import unnamed.FirewallRules;
import unnamed.SmsUtils;
import android.provider.Telephony;

class MessageLoaderThread extends Thread {
    final SmsActivity activity;
    final String address;

    MessageLoaderThread(final SmsActivity activity, final String address) {
        super();
        this.activity = activity;
        this.address = address;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        super.run();

        if (activity.uiHandler != null)
            activity.uiHandler.sendEmptyMessage(20480);

        FirewallRules.open(activity.themeContext.getApplicationContext());

        // getOrCreateThreadId makes a thread for an unknown address, so the query always has an id
        // to filter on.
        long threadId = Telephony.Threads.getOrCreateThreadId(activity.themeContext, address);
        Cursor c = activity.getContentResolver().query(Telephony.Sms.CONTENT_URI, null,
                "thread_id = " + threadId, null, "date DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    FirewallRules.FirewallRule action = SmsUtils.parse(activity.themeContext, c);
                    if (action != null)
                        SmsUtils.apply(activity.themeContext, c, action);
                } while(c.moveToNext());
            }
            c.close();
        }

        if (activity.uiHandler != null)
            activity.uiHandler.sendEmptyMessage(20481);
    }
}
