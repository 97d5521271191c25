/*
 * Maps raw phone numbers to ContactInfo2 entries that are resolved on demand from device contacts,
 * optionally from the SIM, and from an area lookup. getOrFetch reads the map first and falls back
 * to fetchContact. fetchContact formats the number with PhoneNumber and passes both forms to
 * putContact. lookupArea does the same, then stores the area through updateName. Map access locks
 * on the map itself, while the refresh flags use the separate lock object. checkRefresh starts
 * ContactsLoader only when calls are spaced out.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import cn.com.evteria.walisms.R;

import cn.com.evteria.area.AreaFinder;
import cn.com.evteria.area.AreaInfo;
import com.evteria.walisms.ui.PreferenceStore;

import java.util.HashMap;

public class ContactCache2 {
    /**
     * Shared instance; getInstance creates it lazily, and init always replaces it.
     */
    private static ContactCache2 instance;
    private final HashMap<String, ContactInfo2> cache = new HashMap<String, ContactInfo2>();
    private final Context context;
    private PreferenceStore settings;
    private Thread loaderThread = null;

    long lastRefresh;
    private long lastCheck;
    boolean refreshPending = false;

    Object lock = new Object();

    private ContactCache2(final Context context) {
        this.context = context;
        settings = PreferenceStore.getInstance(this.context.getApplicationContext());

        lastRefresh = System.currentTimeMillis();
        lastCheck = System.currentTimeMillis();

        final String url = SdkVersion.getLevel() > 4 ? "content://com.android.contacts/data" : "content://contacts/people/";
        context.getContentResolver().
                registerContentObserver(Uri.parse(url), true, new ContactsObserverHandler(this, new Handler()));
    }

    public static void init(final Context context) {
        instance = new ContactCache2(context);
    }

    public static ContactCache2 getInstance(final Context context) {
        if (instance == null) {
            instance = new ContactCache2(context);
        }
        return instance;
    }

    final void startLoader() {
        if (loaderThread == null) {
            loaderThread = new Thread(new ContactsLoader(this));
            loaderThread.start();
        } else {
            loaderThread.run();
        }
    }

	final void clearCache() {
        synchronized (lock) {
            if (refreshPending) {                
                if (refreshPending) {
                    cache.clear();
                    refreshPending = false;
                }
            }
        }
    }

    public void checkRefresh() {
        long tmp = lastCheck;

        lastCheck = System.currentTimeMillis();

        // lastCheck is overwritten on every call, so the gap is measured between consecutive
        // calls. Example: calls at 0 s, 6 s and 13 s never refresh, because each gap is under 10
        // s; a call at 25 s after the one at 13 s does. refreshPending stops a second loader start
        // until clearCache resets it.
        if (Math.abs(lastCheck - tmp) > 10000L) {
            synchronized (lock) {
                if (!refreshPending) {
                    refreshPending = true;
                    startLoader();
                }
            }
        }
    }

    /**
     * Writes the given text into the cached entry's area field, not its name. Unknown keys are
     * ignored, and a null name leaves the entry unchanged.
     */
    public void updateName(final String key, final String name) {
        synchronized (cache) {
            if (cache.containsKey(key)) {
                ContactInfo2 info = cache.get(key);
                if (name != null) {
                    info.area = new String(name);
                }

                cache.put(key, info);
            }
        }
    }

    public boolean containsContact(final String key) {
        synchronized (cache) {
            return cache.containsKey(key);
        }
    }

    public ContactInfo2 getContact(final String key) {
    	ContactInfo2 info = null;

        synchronized (cache) {
            if (cache.containsKey(key)) {
                info = cache.get(key);
            }
        }

        return info;
    }

	/**
	 * The address must be the raw number as passed to fetchContact, because putContact keys the
	 * map by that form and not by the display number.
	 */
	public ContactInfo2 getOrFetch(final String address) {
		ContactInfo2 info = getContact(address);

		if (info == null) {
			info = fetchContact(address);
		}

		return info;
	}

	public ContactInfo2 fetchContact(final String phoneNumber) {
		PhoneNumber formatter = new PhoneNumber();
		formatter.setNumber(phoneNumber);

		ContactInfo2 info = putContact(formatter.getDisplayNumber(), phoneNumber, formatter.hasCallingCardPrefix());

		return info;
	}

	public ContactInfo2 lookupArea(final String phoneNumber) {
		PhoneNumber formatter = new PhoneNumber();
		formatter.setNumber(phoneNumber);

		ContactInfo2 info = putContact(formatter.getDisplayNumber(), phoneNumber, formatter.hasCallingCardPrefix());

		// A usable area name replaces the cached area. A blank result or one equal to "未知" sets an
		// empty area instead.
		AreaFinder finder = new AreaFinder(context);
		if (finder != null) {
			AreaInfo areaInfo = finder.findArea(phoneNumber, false);
			if (areaInfo != null) {
				String text = areaInfo.areaName;
				if (text != null && !"未知".equalsIgnoreCase(text) && text.trim().length() > 0) {
					updateName(phoneNumber, text);
				} else {
					updateName(phoneNumber, "");
				}
			}
		}

		return info;
	}

    /**
     * The map key is the display argument, while info.number receives address. fetchContact passes
     * the formatted number as address and the raw number as display. When no contact matches, a
     * fresh empty ContactInfo2 is used.
     */
    public ContactInfo2 putContact(final String address, final String display, final boolean hasCallingCardPrefix) {
        ContactInfo2 info = ContactUtils.findContact(context, address);

        if (null == info) {
            info = new ContactInfo2();
        }
        
        // The SIM lookup runs only for entries that still have no name, and only when the load_sim
        // preference is on.
        if (info.name == null && settings.getBoolean("load_sim", false)) {
        	info = SimContactsManager.lookupName(context, info, address);
        }

        info.showLabel = hasCallingCardPrefix;
        if (info.name != null && info.name.length() > 0 && hasCallingCardPrefix) {
            info.name = info.name + context.getResources().getString(R.string.contact_calling_card_suffix);
        }
        info.number = address;

        synchronized (cache) {
            cache.put(display, info);
        }

        return info;
    }
}
