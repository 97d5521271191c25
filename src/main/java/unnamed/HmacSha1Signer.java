/*
 * Computes an HMAC-SHA1 OAuth signature over the signature base string built from the request and
 * the header.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Signer extends ApiRequest {

  @Override
  public String getKey() { return "HMAC-SHA1"; }

  @Override
  public String sign(RequestView request, HeaderMap header) throws WrappedException {
    try {
      // Key is the URL-encoded getName() and getValue(), joined by '&', as UTF-8 bytes.
      String keyString =
          UrlUtil.encode(getName()) + '&' + UrlUtil.encode(getValue());

      byte[] keyBytes = keyString.getBytes("UTF-8");
      SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(signingKey);
      String SBS = new OAuthSignatureBase(request, header).getSignatureBaseString();
      UrlUtil.debugLog("SBS", SBS);
      byte[] text = SBS.getBytes("UTF-8");
      byte rawHmac[] = mac.doFinal(text);
      // decode turns the raw MAC into the signature text, and the result is then trimmed.
      String result = decode(rawHmac);
      return result.trim();
    } catch (GeneralSecurityException e) {
      throw new WrappedException(e);
    } catch (UnsupportedEncodingException e) {
      throw new WrappedException(e);
    }
  }
}
