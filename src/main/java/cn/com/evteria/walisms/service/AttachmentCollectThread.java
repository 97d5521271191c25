/*
 * Uploads the attachment log to a statistics endpoint as a type-6 client request, then stores the
 * next upload date in the "attachment_collect_time" preference as a compact date string. The
 * thread acts only when that date is due and a "UID" has been saved, which RegisterThread2 does.
 * Each run that reaches the log sets a new date: three days ahead when the log is empty or no
 * response comes back, or a server-chosen number of days after a successful upload.
 */
package cn.com.evteria.walisms.service;

import java.util.Calendar;

import unnamed.AttachmentLog;
import unnamed.ClientRequest;
import unnamed.DateUtils;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.RequestParams;

import com.evteria.walisms.ui.PreferenceStore;

class AttachmentCollectThread extends Thread {
    final WaliSmsService service;

    AttachmentCollectThread(WaliSmsService service2) {
        this.service = service2;
    }

    public void run() {
        PreferenceStore store = PreferenceStore.getInstance(WaliSmsService.instance);
        String collectTime = store.getString("attachment_collect_time");
        // With no stored time the upload is due at once. Otherwise it is due when today's compact
        // date string sorts at or after the stored one under compareToIgnoreCase, and a null today
        // string makes it not due.
        boolean needCollect = true;
        if (collectTime != null) {
            String today = DateUtils.formatCompactDate(null);
            if (!(today != null && today.compareToIgnoreCase(collectTime) >= 0)) {
                needCollect = false;
            } else {
                needCollect = true;
            }
        }
        if (needCollect && store.getString("UID") != null) {
            AttachmentLog log = AttachmentLog.getInstance(WaliSmsService.instance);
            String logString = log.toLogString();
            Calendar c = Calendar.getInstance();
            if (logString == null || logString.trim().length() <= 0) {
                // There is nothing to send, so the next attempt moves three days out: 259200000 ms
                // is 3 × 86400000 ms, the day length used below.
                c.setTimeInMillis(c.getTimeInMillis() + 259200000);
                store.putString("attachment_collect_time", DateUtils.formatCompactDate(c.getTime()));
                store.save();
                return;
            }
            ClientRequest request = new ClientRequest(WaliSmsService.instance);
            request.setType(6);
            request.putParam("Data", logString);
            DocumentLoader statDoc = new HttpRequest("http://rpt.example/bizcontrol/stat.htm", request, WaliSmsService.instance, false).send();
            // A null document means no usable response, so the log is kept and the upload is
            // retried after three days.
            if (statDoc == null) {
                c.setTimeInMillis(c.getTimeInMillis() + 259200000);
                store.putString("attachment_collect_time", DateUtils.formatCompactDate(c.getTime()));
                store.save();
                return;
            }
            long newTime = 0;
            RequestParams ret = statDoc.findElement(null, "Return");
            if (ret != null && "0".equals(ret.getValue())) {
                log.purgeOldLogs();
                // The server may set the next interval in days
                String v = statDoc.findElement(null, "ReqDays").getValue();
                if (v == null) {
                    newTime = c.getTimeInMillis() + 259200000;
                } else {
                    // The long literal keeps the product in long arithmetic. For example, ReqDays
                    // "30" gives 30 × 86400000 = 2592000000 ms, which would overflow an int.
                    newTime = c.getTimeInMillis() + Integer.parseInt(v) * 86400000L;
                }
            } else {
                newTime = c.getTimeInMillis() + 259200000;
            }
            c.setTimeInMillis(newTime);
            store.putString("attachment_collect_time", DateUtils.formatCompactDate(c.getTime()));
            store.save();
            // The log is saved after the new date is stored, so any purge above is written as
            // well.
            log.saveLog();
        }
    }
}
