/*
 * Resolves a phone address to a contact record from the contact cache. When the record lacks an
 * area name, it fills one in from the area finder and persists it. An address holding several
 * space-separated numbers that is not cached as a whole gets a new record whose name joins each
 * part's contact name. The first getInstance call sets the static cache, finder and phone-number
 * store, and later calls reuse them.
 */
package unnamed;

import android.content.Context;

import cn.com.evteria.area.AreaFinder;
import cn.com.evteria.area.AreaInfo;

public class AreaLookup {
    private static ContactCache2 database;
    private static AreaFinder areaSource;
    private static PhoneNumber store;
    private static AreaLookup  instance;

    private AreaLookup(Context context) {
        store = new PhoneNumber();
        database = ContactCache2.getInstance(context);
        areaSource = new AreaFinder(context);
    }

    public static AreaLookup getInstance(Context context) {
        if (instance == null) {
            instance = new AreaLookup(context);
        }
        return instance;
    }

    public PhoneNumber getStore() {
        return store;
    }

    /**
     * Returns null for a null address or for one that is neither phone-numeric nor contains a
     * space. A cached address returns its record with area set to the finder's name. The area
     * becomes empty when the finder has no match or gives a blank or placeholder name, and each
     * outcome is also written back through updateName.
     */
    public ContactInfo2 findAreaInfo(String address, boolean requireAllNames) {
        if (address == null) {
            return null;
        }

        boolean valid = StringUtil.isPhoneNumeric(address) || address.contains(" ");
        if (!valid) {
            return null;
        }

        ContactInfo2 record;
        if (database.containsContact(address)) {
            record = database.getContact(address);
            if (record != null) {
                if (areaSource == null) {
                    return null;
                }

                String areaName = record.area;
                if (areaName == null || areaName.trim().length() <= 0) {
                    AreaInfo areaInfo = areaSource.findArea(address, false);
                    if (areaInfo == null) {
                        database.updateName(address, "");
                        record.area = "";
                    } else {
                        areaName = areaInfo.areaName;
                        if (areaName == null || "未知".equalsIgnoreCase(areaName) || areaName.trim().length() <= 0) {
                            database.updateName(address, "");
                            record.area = "";
                        } else {
                            database.updateName(address, areaName);
                            record.area = areaName;
                        }
                    }
                }
            } else {
                return null;
            }
        } else {
            // For an uncached multi-number address, each part contributes its cached name. With
            // requireAllNames false, a part with no name contributes its raw number, so "111 222"
            // with only 111 named X gives "X 222". With it true, the loop stops at the first such
            // part and null is returned. The new record carries only address and name.
            if (address.contains(" ")) {
                String[] splits = address.split(" ");
                int length = splits.length;
                boolean isAllFound = true;
                ContactInfo2 resultInfo = new ContactInfo2();
                StringBuilder builder = new StringBuilder(64);

                for (int i = 0; i < length; i++) {
                    if (database.containsContact(splits[i])) {
                        ContactInfo2 info = database.getContact(splits[i]);
                        if (info != null && info.name != null && info.name.length() > 0) {
                            builder.append(info.name);
                        } else {
                            isAllFound = false;
                        }
                    } else {
                        isAllFound = false;
                    }

                    if (!isAllFound) {
                        if (!requireAllNames) {
                            builder.append(splits[i]);
                            isAllFound = true;
                        } else {
                            break;
                        }
                    }

                    if (i != (length - 1)) {
                        builder.append(" ");
                    }
                }

                if (isAllFound || !requireAllNames) {
                    resultInfo.address = address;
                    resultInfo.name = builder.toString();
                } else {
                    return null;
                }
                record = resultInfo;
            } else {
                // A single uncached number yields null.
                return null;
            }
        }

        return record;
    }

    public AreaFinder getAreaSource() {
        return areaSource;
    }
}
