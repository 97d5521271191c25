package unnamed;

import android.os.Build;

/**
 * Vendor and model checks for devices whose providers or SMS stack behave differently.
 */
public class DeviceInfo {

    private static String lower(String s) {
        return s != null ? s.toLowerCase() : "";
    }

    public static String getModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    /** Acer Liquid models. */
    public static boolean isLiquid() {
        return lower(Build.MODEL).contains("liquid");
    }

    public static boolean isHtc() {
        return lower(Build.MANUFACTURER).contains("htc");
    }

    public static boolean isHuawei() {
        return lower(Build.MANUFACTURER).contains("huawei");
    }

    public static boolean isNexus() {
        return lower(Build.MODEL).contains("nexus");
    }

    /** Motorola "MBxxx" models. */
    public static boolean isMb() {
        return lower(Build.MODEL).startsWith("mb");
    }

    public static boolean isGtP1000() {
        return lower(Build.MODEL).startsWith("gt-p1000");
    }

    /**
     * The MIUI version name from the system properties, "" on other systems.
     */
    public static String getMiuiVersion() {
        return SdkVersion.getSystemProperty("ro.miui.ui.version.name");
    }

    public static boolean isMiui() {
        return getMiuiVersion().length() > 0 || lower(Build.MANUFACTURER).contains("xiaomi");
    }

    /** Unbranded builds (emulators and generic images). */
    public static boolean isGenericVendor() {
        return "generic".equals(lower(Build.BRAND)) || "unknown".equals(lower(Build.MANUFACTURER));
    }
}
