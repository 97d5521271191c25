package unnamed;

/**
 * Represents an entity which contains a value that can be retrieved or
 * defined.
 */
public interface Valued {

  /**
   * No rule on null is set here; implementations decide.
   */
  void setValue(Payload newValue);

  Payload getValue();
}
