/*
 * Registers the stand-ins for the platform parts Robolectric does not have (telephony and contacts
 * providers) with Robolectric's content resolver, for the start runner and the tests.
 */
package host;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public final class Host {

    public static TelephonyStandIn telephony;
    public static ContactsStandIn contacts;

    private Host() {
    }

    /**
     * Registers a fresh telephony and contacts provider under their platform authorities. They need no
     * context, so tests with a lazily loaded application can register them before the application's
     * onCreate queries them.
     */
    public static void register() {
        telephony = attach(new TelephonyStandIn(), "sms", "mms", "mms-sms");
        contacts = attach(new ContactsStandIn(), "com.android.contacts", "contacts");
    }

    /** Tells the observers of a URI that it changed, once the application exists. */
    static void notifyChange(Uri uri, ContentObserver observer) {
        if (RuntimeEnvironment.application != null) {
            RuntimeEnvironment.application.getContentResolver().notifyChange(uri, observer);
        }
    }

    static void watch(Cursor cursor, Uri uri) {
        if (RuntimeEnvironment.application != null) {
            cursor.setNotificationUri(RuntimeEnvironment.application.getContentResolver(), uri);
        }
    }

    /** Where the MMS part stand-in keeps part data. */
    static File partsDir() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "mms-parts");
        dir.mkdirs();
        return dir;
    }

    private static <T extends ContentProvider> T attach(T provider, String... authorities) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities[0];
        info.exported = true;
        provider.attachInfo(null, info);
        for (String authority : authorities) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        return provider;
    }
}
