package unnamed;

import java.io.Serializable;

public abstract class ApiRequest implements Serializable {
  /**
   * transient: deserialization neither restores it nor runs this constructor, so decode needs a
   * freshly constructed instance.
   */
  private transient Base64Codec encoder;
  private String name;
  private String value;

  public ApiRequest() {
    encoder = new Base64Codec();
  }

  public abstract String getKey();

  public abstract String sign(RequestView paramRequestView, HeaderMap paramHeaderMap)
      throws WrappedException;

  protected String decode(byte[] paramArrayOfByte) {
    // new String(byte[]) uses the platform default charset.
    return new String(encoder.decode(paramArrayOfByte));
  }

  public void setName(String paramString) {
    name = paramString;
  }

  public String getName() {
    return name;
  }

  public void setValue(String paramString) {
    value = paramString;
  }

  public String getValue() {
    return value;
  }
}
