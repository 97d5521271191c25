package unnamed;

import android.os.Build;

/**
 * Distribution channel groups that switch features on or off, asked with the channel id the app
 * was built for ("4502003"), and the device models whose custom font support is doubtful. The
 * checkout names no member of any group except the market-only channel 2047000, so this build's
 * channel is in none of them and every feature stays on.
 */
public class DeviceIdLists {
    /** Channels that skip the partner-app prompt. */
    private static final String[] GROUP_A = { };
    /** Channels limited to SMS sharing, without premium themes and the web entries. */
    private static final String[] GROUP_B = { };
    /** Channels with the reduced tool set and the extra More entries. */
    private static final String[] GROUP_C = { };
    /** Channels with the extra feature of the More screen. */
    private static final String[] GROUP_D = { };
    /** Models whose custom fonts render badly. */
    private static final String[] FLAGGED_MODELS = { };

    private static boolean contains(String[] list, String id) {
        if (id == null) {
            return false;
        }
        for (String s : list) {
            if (s.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGroupA(String channel) {
        return contains(GROUP_A, channel);
    }

    public static boolean isGroupB(String channel) {
        return contains(GROUP_B, channel);
    }

    public static boolean isGroupC(String channel) {
        return contains(GROUP_C, channel);
    }

    public static boolean isGroupD(String channel) {
        return contains(GROUP_D, channel);
    }

    /** The market-only channel, which installs plugins through a market search. */
    public static boolean isModel2047000(String channel) {
        return "2047000".equals(channel);
    }

    public static boolean isFlagged() {
        return contains(FLAGGED_MODELS, Build.MODEL);
    }
}
