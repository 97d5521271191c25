package unnamed;

/**
 * Utility wrapper to hold a single object.
 */
public class Holder<T> {

  /**
   * May be null; neither the constructor nor the setter checks it.
   */
  private T value;

  public Holder(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }
}
