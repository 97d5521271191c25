package unnamed;

/**
 * Columns read from the conversation list when the provider has no recipient_address column:
 * column 1 holds the thread's recipient ids.
 */
public class ConversationQuery {
    public static final String[] PROJECTION = {
        "_id", "recipient_ids", "snippet", "date", "snippet_cs", "read", "message_count"
    };
}
