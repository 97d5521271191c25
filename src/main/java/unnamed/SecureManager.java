package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import cn.com.evteria.walisms.provider.ProviderContracts;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The secure (vip) numbers, stored in PersonalProvider's vipcontacts table with the thread each
 * belongs to. The conversation list shows their threads first through the vip column.
 */
public class SecureManager {
    private static SecureManager instance;

    private final Context context;
    /** address to thread id */
    private final HashMap<String, Long> numbers = new HashMap<String, Long>();

    private SecureManager(Context context) {
        this.context = context;
        load();
    }

    public static synchronized SecureManager getInstance(Context context) {
        if (instance == null) {
            instance = new SecureManager(context);
        }
        return instance;
    }

    private void load() {
        numbers.clear();
        Cursor cursor = context.getContentResolver().query(
                ProviderContracts.VipContactsColumns.CONTENT_URI,
                new String[] {"address", "thread_id"}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String address = cursor.getString(0);
                if (address != null) {
                    numbers.put(address, cursor.getLong(1));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The projection column "walisms_vip" of the conversations query: 1 for the threads of
     * secure numbers, 0 for the others; null when there is no secure number.
     */
    public synchronized String getVipColumn() {
        if (numbers.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("(CASE WHEN _id IN (");
        Iterator<Long> it = numbers.values().iterator();
        while (it.hasNext()) {
            sb.append(it.next().longValue());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        sb.append(") THEN 1 ELSE 0 END) AS walisms_vip");
        return sb.toString();
    }

    public synchronized boolean isSecure(String address) {
        return address != null && numbers.containsKey(address);
    }

    /** Stores the number with its thread; false when it was already secure. */
    public synchronized boolean addSecureNumber(String address) {
        if (address == null || numbers.containsKey(address)) {
            return false;
        }
        long threadId = Telephony.Threads.getOrCreateThreadId(context, address);
        ContentValues values = new ContentValues(2);
        values.put("address", address);
        values.put("thread_id", threadId);
        if (context.getContentResolver().insert(
                ProviderContracts.VipContactsColumns.CONTENT_URI, values) == null) {
            return false;
        }
        numbers.put(address, threadId);
        return true;
    }

    /** Removes the number; false when it was not secure. */
    public synchronized boolean removeSecureNumber(String address) {
        if (address == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        int count = resolver.delete(ProviderContracts.VipContactsColumns.CONTENT_URI,
                "address=?", new String[] {address});
        numbers.remove(address);
        return count > 0;
    }

    /** Drops the shared instance; the next getInstance reads the table again. */
    public void release() {
        synchronized (SecureManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
