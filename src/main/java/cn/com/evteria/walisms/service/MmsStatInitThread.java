/*
 * Builds the statistics rows in two passes over the telephony provider, first the sent SMS and
 * then the sent MMS, and bulk-inserts each pass into the MmsSmsStat table. Each pass catches its
 * own exceptions, so a failure in the SMS pass still lets the MMS pass run. After both passes, the
 * "initmmsstat_v380" setting is set to "true" and saved whatever their outcome. If the service's
 * shared statsHelper number parser is still null, this thread creates it.
 */
package cn.com.evteria.walisms.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.SmsMessage;

import cn.com.evteria.walisms.provider.ProviderContracts;
import cn.com.evteria.walisms.provider.ServiceNumberHelper;

import android.provider.Telephony;
import unnamed.PhoneNumber;

/**
 * Fills the message statistics table from the existing sent SMS and MMS.
 */
class MmsStatInitThread extends Thread {
    final WaliSmsService service;

    MmsStatInitThread(WaliSmsService service2) {
        this.service = service2;
    }

    public void run() {
        ContentResolver resolver = this.service.getContentResolver();
        Cursor cursor = null;
        try {
            // The column positions follow the puts below: 0 is the message id, 1 the thread id, 2
            // the date, 3 the address and 4 the body.
            cursor = resolver.query(Telephony.Sms.Sent.CONTENT_URI, ServiceNumberHelper.messageDetailColumns, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                // The array is sized to every row, but i advances only for rows that are kept, so
                // rows with a null address or a service number get no entry.
                ContentValues[] values = new ContentValues[count];
                int i = 0;
                while (cursor.moveToNext()) {
                    String address = cursor.getString(3);
                    if (address != null) {
                        if (this.service.statsHelper == null) {
                            this.service.statsHelper = new PhoneNumber();
                        }
                        // The address goes through the parser before the service-number test, so
                        // the test sees the parser's form of the number, not the raw column text.
                        this.service.statsHelper.setNumber(address);
                        if (!ServiceNumberHelper.isServiceNumber(this.service.statsHelper.getNumber())) {
                            values[i] = new ContentValues(8);
                            values[i].put("message_id", cursor.getLong(0));
                            values[i].put("thread_id", cursor.getLong(1));
                            values[i].put("date", cursor.getLong(2));
                            values[i].put("address", cursor.getString(3));
                            String body = cursor.getString(4);
                            if (body != null && body.length() > 0) {
                                // calculateLength returns the number of SMS parts first. For
                                // example, a 200-character plain GSM body needs 2 parts, so count
                                // is 2. A null or empty body leaves count unset.
                                int[] lengths = SmsMessage.calculateLength(body, false);
                                if (lengths != null && lengths.length > 0) {
                                    values[i].put("count", lengths[0]);
                                }
                            }
                            i++;
                        }
                    }
                }
                // The cursor is closed and set to null before the insert, so the finally block
                // does not close it a second time.
                cursor.close();
                cursor = null;
                resolver.bulkInsert(ProviderContracts.MmsSmsStatColumns.CONTENT_URI, values);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        try {
            // A 100 ms pause separates the two passes, and an interrupt is ignored.
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        try {
            cursor = resolver.query(Telephony.Mms.Sent.CONTENT_URI, ServiceNumberHelper.threadDateColumns, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                ContentValues[] values = new ContentValues[count];
                int i = 0;
                while (cursor.moveToNext()) {
                    values[i] = new ContentValues(4);
                    values[i].put("message_id", cursor.getLong(0));
                    values[i].put("thread_id", cursor.getLong(1));
                    // MMS dates are stored in seconds
                    values[i].put("date", cursor.getLong(2) * 1000L);
                    // Each MMS row gets type 1 and a count of one, while SMS rows leave type
                    // unset.
                    values[i].put("type", 1);
                    values[i].put("count", 1);
                    i++;
                }
                cursor.close();
                cursor = null;
                resolver.bulkInsert(ProviderContracts.MmsSmsStatColumns.CONTENT_URI, values);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        this.service.settings.putString("initmmsstat_v380", "true");
        this.service.settings.save();
    }
}
