/*
 * Immutable holder that pairs a SettingsWrapper with an int code and a long timestamp, all taken
 * by the constructor in that order and exposed only through getters.
 */
package unnamed;

public final class TimedValue {
    private final long timestamp;
    private final SettingsWrapper value;
    private final int code;

    public TimedValue(SettingsWrapper paramValue, int paramInt, long paramLong) {
        value = paramValue;
        code = paramInt;
        timestamp = paramLong;
    }

    public SettingsWrapper getValue() {
        return value;
    }

    public int getCode() {
        return code;
    }

    public long getTimestamp(){
         return timestamp;
    }

}
