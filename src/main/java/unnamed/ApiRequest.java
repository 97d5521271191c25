package unnamed;

import java.io.Serializable;

public abstract class ApiRequest extends oauth.signpost.signature.OAuthMessageSigner implements Serializable {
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
    return new String(encoder.encode(paramArrayOfByte));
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

  /** Signpost's name for getKey. */
  @Override
  public String getSignatureMethod() {
    return getKey();
  }

  /** Signpost's entry: signs with sign(RequestView, HeaderMap). */
  @Override
  public String sign(oauth.signpost.http.HttpRequest request,
      oauth.signpost.http.HttpParameters parameters)
      throws oauth.signpost.exception.OAuthMessageSignerException {
    try {
      return sign((RequestView) request, HeaderMap.copyOf(parameters));
    } catch (WrappedException e) {
      throw new oauth.signpost.exception.OAuthMessageSignerException(e);
    }
  }

  /** The consumer secret is the first half of the signing key (name). */
  @Override
  public void setConsumerSecret(String consumerSecret) {
    super.setConsumerSecret(consumerSecret);
    setName(consumerSecret);
  }

  /** The token secret is the second half of the signing key (value). */
  @Override
  public void setTokenSecret(String tokenSecret) {
    super.setTokenSecret(tokenSecret);
    setValue(tokenSecret);
  }
}
