package unnamed;

/**
 * What the system messaging provider offers beyond the standard columns. SmsActivity probes the
 * conversation list once at start and records here whether it has a recipient_address column;
 * screens opened later read it instead of probing again.
 */
public class ProviderInfo {
    private static ProviderInfo instance;

    private boolean recipientAddress;

    public static synchronized ProviderInfo getInstance() {
        if (instance == null) {
            instance = new ProviderInfo();
        }
        return instance;
    }

    public void setHasRecipientAddress(boolean recipientAddress) {
        this.recipientAddress = recipientAddress;
    }

    public boolean hasRecipientAddress() {
        return recipientAddress;
    }
}
