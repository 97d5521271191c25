/*
 * Command built on SettingsWrapper. Its public constructor sets retry count 133, the voice limit
 * from retry_limit, and the data bytes, which are stored under key 152.
 */
package unnamed;

public class SetDataCommand extends SettingsWrapper {
    public SetDataCommand(final int retry_limit, final byte[] data) throws ServiceException {
        setRetryCount(133);
        setVoiceLimit(retry_limit);
        setData(data);
    }

    SetDataCommand(final PduHeaders headers) {
        super(headers);
    }

    /**
     * Sets the data.
     *
     * @param data the data to store
     */
    public void setData(final byte[] data) {
        store.setByteValue(data, 152);
    }
}
