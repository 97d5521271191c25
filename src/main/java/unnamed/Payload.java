package unnamed;

/**
 * The value a Valued element holds.
 */
public interface Payload {
    String getText();
}
