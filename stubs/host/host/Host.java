/*
 * Registers the stand-ins for the platform parts Robolectric does not have (telephony, contacts,
 * call-log and SIM phone-book providers) with Robolectric's content resolver, for the start runner
 * and the tests.
 */
package host;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public final class Host {

    public static TelephonyStandIn telephony;
    public static ContactsStandIn contacts;
    /** The call log (call_log) and the SIM phone book (icc/adn). */
    public static PhoneStandIn phone;

    private Host() {
    }

    /**
     * Registers a fresh telephony, contacts and call-log/SIM provider under their platform authorities, and gives
     * the phone an IMEI and an IMSI. They need no context, so tests with a lazily loaded application can register
     * them before the application's onCreate queries them.
     */
    public static void register() {
        resetAppState();
        PhoneIdentityShadow.imei = "860000000000001";
        PhoneIdentityShadow.imsi = "460000000000001";
        telephony = attach(new TelephonyStandIn(), "sms", "mms", "mms-sms");
        contacts = attach(new ContactsStandIn(), "com.android.contacts", "contacts");
        phone = attach(new PhoneStandIn(), "call_log", "icc");
    }

    /**
     * The SMS_RECEIVED broadcast the radio layer sends for one incoming text: a GSM SMS-DELIVER PDU
     * (UCS-2 body, at most 70 characters) under "pdus", format 3gpp.
     */
    public static android.content.Intent smsReceived(String address, String body) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        boolean international = address.startsWith("+");
        String digits = international ? address.substring(1) : address;
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(digits.length());
        pdu.write(international ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        byte[] stamp = {0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        android.content.Intent intent = new android.content.Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /**
     * Gives each test a fresh process, as a phone does after the app's process ends: the app's
     * singletons, other static references to its own objects or to a context, its static databases
     * and static caches (which Robolectric keeps from one test to the next in one sandbox) are cleared.
     */
    static void resetAppState() {
        List<String> names = new ArrayList<>();
        collect(new File("target/classes"), "", names);
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod)) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (!Modifier.isFinal(mod) && isAppState(field.getType())) {
                        field.set(null, null);
                    } else if (!Modifier.isFinal(mod) && field.getType() == SQLiteDatabase.class) {
                        SQLiteDatabase db = (SQLiteDatabase) field.get(null);
                        if (db != null) {
                            db.close();
                        }
                        field.set(null, null);
                    } else if (Modifier.isFinal(mod) && Map.class.isAssignableFrom(field.getType())) {
                        ((Map<?, ?>) field.get(null)).clear();
                    }
                }
            } catch (Throwable e) {
                // a class that cannot be loaded here holds no state to clear
            }
        }
    }

    private static boolean isAppState(Class<?> type) {
        String name = type.getName();
        return android.content.Context.class.isAssignableFrom(type) || name.startsWith("unnamed.")
                || name.startsWith("cn.com.evteria.") || name.startsWith("com.evteria.")
                || name.startsWith("com.pelritix.") || name.startsWith("com.drarivik.");
    }

    private static void collect(File dir, String pkg, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, pkg + f.getName() + ".", out);
            } else if (f.getName().endsWith(".class") && !f.getName().matches("R(\\$.*)?\\.class")) {
                out.add(pkg + f.getName().substring(0, f.getName().length() - 6));
            }
        }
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

    /**
     * Serves the data of an MMS part kept in a file to the resolver's openInputStream and
     * openOutputStream (Robolectric's file descriptors cannot be closed on this JVM).
     */
    static void servePartFile(Uri uri, File file) {
        if (RuntimeEnvironment.application == null) {
            return;
        }
        org.robolectric.shadows.ShadowContentResolver resolver =
                org.robolectric.Shadows.shadowOf(RuntimeEnvironment.application.getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileOutputStream(file);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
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
