/*
 * Resolves a recipient string into display names on a worker thread and reports them to a Handler.
 * run splits a space-separated name into entries. Each entry uses its cached contact name when
 * ContactCache2 holds a non-empty one; otherwise resolveName normalizes numeric entries through
 * the PhoneNumber source, caches them with putContact and records their area. A single entry also
 * yields a person id and may trigger separate person and area messages. setSources must be called
 * before run, since contactSource and areaResolver are used without null checks.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import cn.com.evteria.area.AreaFinder;
import cn.com.evteria.area.AreaInfo;

public class ContactNameResolver implements Runnable
{
    /**
     * Recipient text; a space anywhere in it selects the multi-recipient path in run.
     */
    private String name;
    private long threadId;
    private ContactCache2 areaStore;
    private PhoneNumber contactSource;
    private AreaFinder areaResolver;
    private Handler handler;
    /**
     * Both flags default to true; notifyArea gates only the area message from the single-recipient
     * path, and notifyPerson only the person-id message.
     */
    private boolean notifyArea=true;
    private boolean notifyPerson =true;
    /**
     * Both counts are copied unchanged into every contact-name message.
     */
    private int itemCount;
    private int contactCount;

    public ContactNameResolver(Handler handlerCallBack, String name, int itemCount, int contactCount, long threadId, Context context) {
        this.handler = handlerCallBack;
        this.name = name;
        this.itemCount = itemCount;
        this.contactCount = contactCount;
        this.threadId = threadId;
        this.areaStore = ContactCache2.getInstance(context.getApplicationContext());
    }

    /**
     * Returns the contact name for a numeric entry, or the entry itself when it is not numeric or
     * has no non-empty name. The area is stored with notification off, so the multi-recipient path
     * never posts an area message.
     */
    private final String resolveName(String n)
    {
        String number = n;
        if(StringUtil.isPhoneNumeric(n)){
            contactSource.setNumber(n);
            String key = contactSource.getDisplayNumber();
            ContactInfo2 contactInfo2 = areaStore.putContact(key,n, contactSource.hasCallingCardPrefix());
            if(null != contactInfo2 && contactInfo2.name != null && contactInfo2.name.length()>0)
                number = contactInfo2.name;
            updateArea(n, false);
        }
        return number;
    }

    private void updateArea(boolean p0)
    {
        updateArea(this.name, p0);
    }

    /**
     * Posts the area only when p0 and notifyArea are both set and the name is non-blank and not
     * the sentinel string. Regardless of that, the cache receives the area name, or an empty
     * string when it is null, blank or the sentinel. A null lookup result leaves the cache
     * untouched.
     */
    private void updateArea(String number, boolean p0)
    {
        // The area lookup uses the given number: the whole name field for a single recipient, or
        // one entry when called from resolveName.
        AreaInfo areaInfo = areaResolver.findArea(number,false);
        if(null!=areaInfo)
        {
            String areaName = areaInfo.areaName;
            if(p0 && notifyArea && areaName != null &&
                    areaName.trim().length() > 0 && !"未知".equalsIgnoreCase(areaName))
            {
                if(handler != null){
                    // area message
                    Message message = handler.obtainMessage(24656);
                    Bundle b1 = message.getData();
                    b1.putString("area", areaInfo.areaName);
                    b1.putLong("thread_id", threadId);
                    if (handler != null) {
                        handler.sendMessage(message);
                    }
                }
            }

            if (areaName != null && !"未知".equalsIgnoreCase(areaName) && areaName.trim().length()>0) {
                this.areaStore.updateName(number,areaName);
            }
            else {
                this.areaStore.updateName(number,"");
            }

        }
    }

    public void setSources(PhoneNumber phoneNumber, AreaFinder areaHunter) {
        this.contactSource = phoneNumber;
        this.areaResolver = areaHunter;
    }

    public void setNotifyArea(boolean p0) {
        notifyArea = p0;
    }

    public void setNotifyPerson(boolean p0) {
        notifyPerson = p0;
    }

    @Override
    public void run() {
        // Example: "123 Bob" splits into two entries. If 123 maps to the cached name Ann, the
        // message carries "Ann Bob", because the non-numeric Bob comes back unchanged from
        // resolveName.
        if (this.name.contains(" ")) {
            final StringBuilder sb = new StringBuilder(64);
            final String[] arr = this.name.split(" ");
            final int len = arr.length;
            for (int i = 0; i < len; i++) {
                String n = arr[i];
                // A cached entry whose name is null or empty still goes through resolveName, which
                // refreshes it via putContact.
                if (areaStore.containsContact(n)) {
                    ContactInfo2 contactInfo2 = areaStore.getContact(n);
                    if(contactInfo2 != null && contactInfo2.name != null && contactInfo2.name.length()>0){
                        sb.append( contactInfo2.name);
                    }
                    else
                    {
                        sb.append(resolveName(n));
                    }
                }
                else
                {
                    sb.append(resolveName(n));
                }
                if (i != len - 1) {
                    sb.append(" ");
                }
            }
            if(handler != null){
                // contact name message
                Message message = handler.obtainMessage(24655);
                Bundle b1 = message.getData();
                b1.putLong("thread_id", threadId);
                b1.putString("CONTACT_NAME", sb.toString());
                b1.putInt("item_count", itemCount);
                b1.putInt("number_contact", contactCount);
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
        } else {
            // With a single entry, a numeric name yields the cached contact name and person id,
            // and person_id stays 0 when putContact returns null. Other text is shown as is, and
            // contact_name may be sent as null.
            String number = this.name;
            long person_id = 0;
            String contact_name = null;

            if (StringUtil.isPhoneNumeric(number)) {
                this.contactSource.setNumber(number);
                String displayNumber = this.contactSource.getDisplayNumber();
                ContactInfo2 contactInfo2 = areaStore.putContact(displayNumber,number, this.contactSource.hasCallingCardPrefix());
                if (null != contactInfo2) {
                    contact_name = contactInfo2.name;
                    person_id = contactInfo2.personId;
                }
            }
            else
            {
                contact_name = number;
            }
            if(handler != null){
                // contact name message
                Message message = handler.obtainMessage(24655);
                Bundle data = message.getData();
                data.putLong("thread_id", threadId);
                data.putString("CONTACT_NAME", contact_name);
                data.putInt("item_count", itemCount);
                data.putInt("number_contact", contactCount);
                if (handler != null) {
                    handler.sendMessage(message);
                }
                // Sent after the name message, and person_id is included even when it is still 0.
                if(handler != null && notifyPerson){
                    // contact list notification message
                    Message message1 = handler.obtainMessage(24657);
                    Bundle data1 = message1.getData();
                    data1.putLong("thread_id", threadId);
                    data1.putLong("person_id", person_id);
                    if(handler != null)
                    {
                        handler.sendMessage(message1);
                    }
                }
            }

            // Runs after the messages with notification requested, so any area message arrives
            // after the name message.
            this.updateArea(true);
        }
    }
}
