package unnamed;

import android.content.ContentValues;

import cn.com.evteria.area.MightyContactNative;
import cn.com.evteria.walisms.provider.ProviderContracts;

import java.util.ArrayList;

/**
 * Reads the SIM contacts (ADN) and stores them in the SimContactColumns table with their pinyin,
 * abbreviation and section, as ContactSaveTask does for the phone contacts.
 */
class ContactSaveTask2 implements Runnable {
  final SimContactsManager manager;
  final SimContactsManager.Listener listener;
  final boolean clearRecords;
  final boolean deferNotify;

  ContactSaveTask2(SimContactsManager paramManager, SimContactsManager.Listener paramListener,
                   boolean paramClearRecords, boolean paramDeferNotify) {
    manager = paramManager;
    listener = paramListener;
    clearRecords = paramClearRecords;
    deferNotify = paramDeferNotify;
  }

  @Override
  public void run() {
    // Suspended until the listeners are told, so requestRefresh and the delayed refresh wait.
    manager.suspended = true;
    if (listener != null)
      manager.addListener(listener);

    if (manager.contacts == null) {
      manager.contacts = new ArrayList<MediaInfo>(64);
    } else {
      manager.contacts.clear();
    }
    manager.loadContacts();
    int i = manager.contacts.size();
    if (i > 0) {
      ContentValues[] arrayOfContentValues = new ContentValues[i];
      int k = 0;
      for (MediaInfo simPeople : manager.contacts) {
        if (simPeople == null)
          break;
        arrayOfContentValues[k] = new ContentValues(8);
        // MediaInfo fields as loadContacts fills them: timestamp = ADN row id, url = name,
        // label = number.
        arrayOfContentValues[k].put("data1", Long.valueOf(simPeople.timestamp));
        arrayOfContentValues[k].put("number", simPeople.label);
        arrayOfContentValues[k].put("position", Integer.valueOf(k));
        String name = simPeople.url;
        String namePinyin = "";
        if ((name != null) && (name.trim().length() > 0)) {
          arrayOfContentValues[k].put("name", name);
          namePinyin = MightyContactNative.hz2py(name, 0, 0, 1, 1);
          if (namePinyin != null) {
            namePinyin = namePinyin.toLowerCase();
          } else {
            namePinyin = "";
          }
          arrayOfContentValues[k].put("name_phonet", namePinyin);
          arrayOfContentValues[k].put("abbr", ContactUtils.initials(namePinyin));
        } else {
          arrayOfContentValues[k].put("name", "");
          arrayOfContentValues[k].put("abbr", "");
          arrayOfContentValues[k].put("name_phonet", "");
        }
        // Every row gets a section ("#" when the name gives no letter), since queryContacts
        // groups by its first character.
        arrayOfContentValues[k].put("section", ContactUtils.indexLetter(ContactUtils.firstWord(namePinyin)));
        k++;
      }
      if (k < i) {
        ContentValues[] filled = new ContentValues[k];
        System.arraycopy(arrayOfContentValues, 0, filled, 0, k);
        arrayOfContentValues = filled;
      }
      manager.contacts.clear();
      // With deferNotify, listeners hear of the change before the table is rewritten.
      if (deferNotify) {
        manager.notifyListeners(true);
      }
      manager.clearSimRecords(clearRecords);
      manager.context.getContentResolver().bulkInsert(ProviderContracts.SimContactColumns.CONTENT_URI,
          arrayOfContentValues);
      if (!deferNotify) {
        manager.notifyListeners(false);
      } else {
        manager.suspended = false;
      }
    } else {
      // With no SIM contacts the table is still emptied and listeners still notified.
      manager.clearSimRecords(clearRecords);
      manager.notifyListeners(false);
    }
  }
}
