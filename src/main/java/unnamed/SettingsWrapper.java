/*
 * Typed setters and getters over a PduHeaders store, each value filed under a fixed numeric key:
 * 140 for the retry count, 137 for the profile block and 141 for the voice limit. The
 * package-private constructor wraps an existing store, so changes show through both wrappers.
 */
package unnamed;

public class SettingsWrapper {
    PduHeaders store = null;

    public SettingsWrapper() {
        this.store = new PduHeaders();
    }

    SettingsWrapper(PduHeaders store) {
        this.store = store;
    }

    public void setRetryCount(int cnt) throws ServiceException {
        this.store.setInt(cnt, 140);
    }

    public void setProfile(DataBlock profile) {
        this.store.setDataBlock(profile, 137);
    }

    public void setVoiceLimit(int limit) throws ServiceException {
        this.store.setInt(limit, 141);
    }

    public PduHeaders getStore() {
        return this.store;
    }

    public int getRetryCount() {
        return this.store.getInt(140);
    }

    public DataBlock getProfile() {
        return this.store.getDataBlock(137);
    }
}
