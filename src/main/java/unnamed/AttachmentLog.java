/*
 * Keeps per-day attachment counts: each yyyyMMdd key maps to an IntCounter from type to count. The
 * single instance loads the counts from a private file when it is first created. recordAttachment
 * adds to today's entry in memory, and nothing reaches disk until saveLog rewrites the whole file.
 * purgeOldLogs drops every day except today, and toLogString renders exactly those past days.
 */
package unnamed;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class AttachmentLog {
    private static AttachmentLog instance;

    private Context                       context;
    private HashMap<String, IntCounter>   logs = new HashMap<String, IntCounter>(8);

    private AttachmentLog(Context context) {
        this.context = context;
        loadLog();
    }

    public static AttachmentLog getInstance(Context context) {
        if (instance == null) {
            instance = new AttachmentLog(context);
        }
        return instance;
    }

    /**
     * The file layout, shared with saveLog, is a short key count, then for each key a UTF string,
     * a short entry count and that many short-type and int-count pairs. A read error keeps the
     * entries parsed before it and is otherwise ignored. A missing file leaves the map empty.
     */
    private void loadLog() {
        File file = new File(context.getFilesDir(), "attachment_log");
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                DataInputStream dis = new DataInputStream(fis);
                short keyCount = dis.readShort();
                for (int i = 0; i < keyCount; i++) {
                    String key = dis.readUTF();
                    short counterSize = dis.readShort();
                    IntCounter counter = new IntCounter();
                    for (int j = 0; j < counterSize; j++) {
                        counter.add(dis.readShort(), dis.readInt());
                    }
                    logs.put(key, counter);
                }
                fis.close();
            } catch (Exception e) {
                // IGNORE
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        // IGNORE
                    }
                }
            }
        }
    }

    /**
     * A new formatter is built on each call. The key uses the device's default time zone, so a new
     * day starts at local midnight.
     */
    private String getTodayKey() {
        String todayKey;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date today = new Date();
        todayKey = df.format(today);
        return todayKey;
    }

    /**
     * Keys are collected first and removed in a second pass because removing from the key set
     * while iterating over it would throw ConcurrentModificationException.
     */
    public void purgeOldLogs() {
        String today = getTodayKey();
        ArrayList<String> removeList = new ArrayList<String>(8);
        for (String key : logs.keySet()) {
            if (!key.equals(today)) {
                removeList.add(key);
            }
        }

        for (int i = 0, size = removeList.size(); i < size; i++) {
            String key = removeList.get(i);
            logs.get(key).clear();
            logs.remove(key);
        }

        removeList.clear();
    }

    /**
     * Adds one to the type's count under today's key and creates the day's counter on first use.
     */
    public void recordAttachment(int type) {
        String todayKey = getTodayKey();
        if (logs.containsKey(todayKey)) {
            IntCounter counter = logs.get(todayKey);
            counter.add(type, 1);
        } else {
            IntCounter counter = new IntCounter();
            counter.add(type, 1);
            logs.put(todayKey, counter);
        }
    }

    public void saveLog() {
        File file = new File(context.getFilesDir(), "attachment_log");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);

            // Key and entry counts and types are written as shorts while counts stay int, so a
            // type of 40000 would be written as -25536.
            dos.writeShort(logs.size());
            for (String key : logs.keySet()) {
                dos.writeUTF(key);
                IntCounter counter = logs.get(key);
                dos.writeShort((short)counter.size());
                for (Integer type : counter.keys()) {
                    short shortType = (short)type.intValue();
                    dos.writeShort(shortType);
                    dos.writeInt(counter.get(shortType));
                }
            }
            fos.close();
        } catch (Exception e) {
            // IGNORE
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // IGNORE
                }
            }
        }
    }

    /**
     * 格式: yyyyMMdd,type=count,...,type=count; 不含当天
     */
    public String toLogString() {
        // A day whose types 1 and 3 were counted 5 and 2 could render as key,1=5,3=2; while a day
        // with an empty counter adds only its bare key with no separator. Day order follows
        // HashMap iteration, not date.
        StringBuilder builder = new StringBuilder(128);
        String todayKey = getTodayKey();

        for (String key : logs.keySet()) {
            if (!key.equals(todayKey)) {
                builder.append(key);
                IntCounter counter = logs.get(key);
                if (counter.size() > 0) {
                    builder.append(',');
                }
                Iterator<Integer> it = counter.keys().iterator();
                while (it.hasNext()) {
                    short type = it.next().shortValue();
                    int cnt = counter.get(type);
                    builder.append(type);
                    builder.append('=');
                    builder.append(cnt);
                    if (it.hasNext()) {
                        builder.append(',');
                    } else {
                        builder.append(';');
                    }
                }
            }
        }
        return builder.toString();
    }

}
