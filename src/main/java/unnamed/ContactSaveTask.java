/*
 * Rebuilds the contact index. It loads contacts into the cache's shared records list, by the
 * People or the Data path depending on SDK level, and turns each record into a ContentValues row
 * with name, phonetic, initials and section columns. It then bulk-inserts the rows into the
 * contacts provider. While running it marks the cache as loading and registers the listener, and
 * it ends through dispatchEnd, clearing the SMS cache on every path.
 */
package unnamed;

import android.content.ContentValues;

import cn.com.evteria.area.MightyContactNative;
import cn.com.evteria.walisms.provider.ProviderContracts;
import unnamed.ContactCache.SyncListener;

import java.util.ArrayList;

class ContactSaveTask implements Runnable {
  final ContactCache cache;
  final SyncListener listener;
  final boolean clearSms;
  final boolean deferNotify;

  ContactSaveTask(ContactCache paramContactCache, SyncListener paramSyncListener,
                  boolean paramClearSms, boolean paramDeferNotify) {
    cache = paramContactCache;
    listener = paramSyncListener;
    clearSms = paramClearSms;
    deferNotify = paramDeferNotify;
  }

  @Override
  public void run() {
    cache.loading = true;
    if (listener != null)
      cache.listeners.add(listener);

    // The list is reused across runs, so clearing it first keeps an earlier run's records out of
    // this one.
    if (cache.records == null) {
      cache.records = new ArrayList(256);
    } else {
      cache.records.clear();
    }
    if (cache.sdkVersion <= 4) {
      cache.loadContactsFromPeople();
    } else {
      cache.loadContactsFromData();
    }
    int i = cache.records.size();
    if (i > 0) {
      ContentValues[] arrayOfContentValues = new ContentValues[i];
      for (int j = 0; j < i; j++) {
        arrayOfContentValues[j] = new ContentValues(8);
      }
      int k = 0;
      for (Object record : cache.records) {
        MediaInfo mediaPeople = (MediaInfo) record;
        if (mediaPeople == null)
          break;

        arrayOfContentValues[k].put("person_id", Long.valueOf(mediaPeople.timestamp));
        arrayOfContentValues[k].put("numbers", mediaPeople.label);
        arrayOfContentValues[k].put("number_type", Integer.valueOf(mediaPeople.size));
        String name = mediaPeople.url;
        // Blank names get empty strings in all four name columns. Otherwise the hz2py result is
        // lowercased, or becomes empty when null, and it feeds abbr through initials and section
        // through indexLetter of its first word.
        if ((name != null) && (name.trim().length() > 0)) {
          arrayOfContentValues[k].put("name", name);
          String namePinyin = MightyContactNative.hz2py(name, 0, 0, 1, 1);
          if (namePinyin != null) {
            namePinyin = namePinyin.toLowerCase();
          } else {
            namePinyin = "";
          }
          arrayOfContentValues[k].put("name_phonet", namePinyin);
          String abbr = ContactUtils.initials(namePinyin);
          arrayOfContentValues[k].put("abbr", abbr);
          arrayOfContentValues[k].put("section", ContactUtils.indexLetter(ContactUtils.firstWord(namePinyin)));
        } else {
          arrayOfContentValues[k].put("name", "");
          arrayOfContentValues[k].put("abbr", "");
          arrayOfContentValues[k].put("name_phonet", "");
          arrayOfContentValues[k].put("section", "");
        }
        arrayOfContentValues[k].put("duplication", Integer.valueOf(mediaPeople.flags));
        k++;
      }
      cache.records.clear();
      // With deferNotify, listeners hear the end before the insert and loading is cleared only
      // after it. Without it, dispatchEnd runs once the insert has finished.
      if (deferNotify) {
        cache.dispatchEnd(true);
      }
      cache.clearSmsCache(clearSms);
      cache.context.getContentResolver().bulkInsert(ProviderContracts.LogContactsColumns.CONTENT_URI,
          arrayOfContentValues);
      if (!deferNotify) {
        cache.dispatchEnd(false);
      } else {
        cache.loading = false;
      }
      System.gc();
    } else {
      // With no records nothing is inserted, but the SMS cache is still cleared and listeners are
      // still notified.
      cache.clearSmsCache(clearSms);
      cache.dispatchEnd(false);
    }
  }
}
