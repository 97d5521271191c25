/*
 * Registers the stand-ins for the platform parts Robolectric does not have (telephony and contacts
 * providers) with Robolectric's content resolver, for the start runner and the tests.
 */
package host;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public final class Host {

    public static TelephonyStandIn telephony;
    public static ContactsStandIn contacts;

    private Host() {
    }

    /**
     * Registers a fresh telephony and contacts provider under their platform authorities. They are
     * attached to the system context, so tests with a lazily loaded application can register them
     * before the application's onCreate queries them.
     */
    public static void register() {
        telephony = attach(new TelephonyStandIn(), "sms", "mms", "mms-sms");
        contacts = attach(new ContactsStandIn(), "com.android.contacts", "contacts");
    }

    private static <T extends ContentProvider> T attach(T provider, String... authorities) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities[0];
        info.exported = true;
        provider.attachInfo(RuntimeEnvironment.systemContext, info);
        for (String authority : authorities) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        return provider;
    }
}
