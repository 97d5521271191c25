package unnamed;

/**
 * Fields are read by numeric code. Code 137 is shared by getProfile and setProfile, and 152 is the
 * code SetDataCommand.setData writes.
 */
public class DataMessage extends SettingsWrapper {
    public DataMessage() throws SettingException {
        setRetryCount(130);
    }

    DataMessage(final PduHeaders headers) {
        super(headers);
    }

    public byte[] getBody() {
        return store.getByteValue(131);
    }

    public long getTimestamp() {
        return store.getLongValue(136);
    }

    @Override
    public void setProfile(final Profile profile) {
        store.setProfileValue(profile, 137);
    }

    public long getSize() {
        return store.getLongValue(142);
    }

    public Profile getPayload() {
        return store.getProfileValue(150);
    }

    @Override
    public Profile getProfile() {
        return store.getProfileValue(137);
    }

    public byte[] getHeader() {
        return store.getByteValue(152);
    }
}
