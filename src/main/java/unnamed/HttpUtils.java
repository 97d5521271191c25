/*
 * Fetches a URL over HttpURLConnection with carrier-network routing. download calls doRequest up
 * to three times. doRequest picks a route from the network state, sends the request through
 * writeRequest, and fills a LookupResult through readResponseHeaders and readAll, decompressing
 * gzip bodies. A Holder passes any timeout or unknown-host exception back to download so it can
 * stop early, and the static retryAllowed flag is shared by every call.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpUtils {

  /**
   * Shared across all calls. Once the gateway path clears it, nothing in this class sets it back,
   * so the gateway re-download happens at most once per loaded class.
   */
  private static boolean retryAllowed = true;

  /**
   * Returns only a 200 or 404 result and otherwise null. A null from doRequest, which covers other
   * codes, any exception and a recorded timeout or unknown host, ends the loop at once, so only a
   * 206 gets retried. For example, if attempt one returns 206 and attempt two returns 200, the 200
   * result is returned.
   */
  public static LookupResult download(Context paramContext, HttpRequest2 request) {
    Holder localHolder = new Holder(null);

    LookupResult result=null;
    for (int i = 0; i < 3; i++) {
      LookupResult r = doRequest(paramContext, request, localHolder);
      boolean timedOut = localHolder.getValue() instanceof SocketTimeoutException;
      if ((timedOut) || ((localHolder.getValue() instanceof UnknownHostException)) || (r == null)) {
        break;
      }
      boolean hasResult = r != null;
      // By this point r is non-null, so this only skips codes other than 200 and 404, which from
      // doRequest can only be 206.
      if ((!hasResult) || ((r.code != 200) && (r.code != 404))) {
        continue;
      }
      result = r;
      break;
    }
    return result;
  }

  private static LookupResult doRequest(Context paramContext, HttpRequest2 p, Holder<Throwable> paramHolder) {
    HttpURLConnection resultCon = null;
    LookupResult r = null;
    boolean useGateway = DeviceUtils.isWapGateway(paramContext);
    try {
      r = new LookupResult();
      // On Wi-Fi or in compatibility mode, the URL is moved onto the gateway host only when
      // useGateway is true.
      if (DeviceUtils.isWifiConnected(paramContext) || DeviceUtils.isCompatibilityMode(paramContext)) {
        String s = p.url;
        String res = useGateway ? toOnlineUrl(p.url) : s;
        resultCon = (HttpURLConnection) new URL(res).openConnection();
        resultCon.setDoInput(true);

      } else {
        if (DeviceUtils.isMobileConnected(paramContext)) {
          URL localURL = new URL(p.url);
          // Mobile data may go through the fixed HTTP proxy given here, chosen by
          // DeviceUtils.useProxy.
          if (DeviceUtils.useProxy(paramContext)) {
            resultCon = (HttpURLConnection) localURL.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80)));
          } else {
            resultCon = (HttpURLConnection) localURL.openConnection();
          }
        } else {
          resultCon = (HttpURLConnection) new URL(p.url).openConnection();

          resultCon.setDoInput(true);
        }
      }
      resultCon.setConnectTimeout(60000);

      resultCon.setReadTimeout(60000);

      // This setter is static, so it changes redirect handling for every HttpURLConnection in the
      // process.
      HttpURLConnection.setFollowRedirects(true);
      if (useGateway) {
        // Carries the host of the caller's URL. On the Wi-Fi path the gateway rewrite replaces
        // that host in the URL itself.
        resultCon.setRequestProperty("X-Online-Host", getHost2(p.url));
      }
      writeRequest(resultCon, p);
      // getResponseCode sends the request, so every request header must already be set by this
      // point.
      r.code = resultCon.getResponseCode();
      Log.d("WaliHttpUtils", "ResponseCode=" + r.code);
      boolean resultFlag1 = r.code == 200;
      boolean resultFlag2 = r.code == 206;
      if (resultFlag1 || resultFlag2) {
        // On the first success through the gateway, the flag is cleared and the whole fetch
        // restarts through download, whose nested doRequest reads the body normally. This response
        // is discarded, and r becomes the nested result, possibly null.
        if ((useGateway) && (retryAllowed)) {
          retryAllowed = false;
          r = download(paramContext, p);
        }else{
          readResponseHeaders(resultCon, r);

          r.data = readAll(resultCon.getInputStream());
          String encoding = getHeaderValue("content-encoding", resultCon);
          if (encoding != null) {
            Log.d("WaliHttpUtils", "content-encoding is:" + encoding);
            if (encoding.indexOf("gzip") > -1) {
              r.data = GzipUtils.decompress(r.data);
              Log.d("WaliHttpUtils", "implement gzip");
            }
          }
        }
      } else if (404 == r.code) {
        // a not-found response is still handed back to the caller
      } else {
        // Any code other than 200, 206 or 404 gives null, which makes download stop without
        // retrying.
        r = null;
      }
    } catch (UnknownHostException e) {
      // Only these two exceptions are recorded in the holder, which is what stops download's loop.
      // Other exceptions are just printed.
      paramHolder.setValue(e);
      r = null;
    } catch (SocketTimeoutException e) {
      paramHolder.setValue(e);
      r = null;
    } catch (Exception e) {
      e.printStackTrace();
      r = null;
    }    finally {
      if (resultCon != null) {
        try {
          resultCon.disconnect();
        } catch (Exception e) {
        }
      }
    }
    return r;
  }

  /**
   * Moves a URL onto the gateway host while keeping its port, path and query, and dropping host,
   * user info and fragment. For example, a URL with port 8080, path /a and query x=1 becomes the
   * gateway prefix followed by :8080/a?x=1. getPath and getQuery return decoded text, so percent
   * escapes are not preserved. A URL that already contains the prefix comes back unchanged.
   */
  public static final String toOnlineUrl(String paramString) {
    boolean flag = paramString.indexOf("http://10.0.0.172") > -1;
    if (!flag) {
      StringBuffer localStringBuffer = new StringBuffer();

      localStringBuffer.append("http://10.0.0.172");
      URI localURI = URI.create(paramString);
      if (localURI.getPort() != -1) {
        localStringBuffer.append(":" + localURI.getPort());
      }
      localStringBuffer.append(localURI.getPath());
      if (localURI.getQuery() != null) {
        localStringBuffer.append('?');
        localStringBuffer.append(localURI.getQuery());
      }
      paramString = localStringBuffer.toString();
    }
    return paramString;
  }

  /**
   * Case-insensitive lookup that returns the first value of the matching header, or null when the
   * header is absent or has no values.
   */
  private static String getHeaderValue(String header,
                                       HttpURLConnection paramHttpURLConnection) {
    if (header != null) {
      header = header.toLowerCase();
      Map mapPeople = paramHttpURLConnection.getHeaderFields();
      if (mapPeople != null) {
        Iterator localIterator = mapPeople.entrySet().iterator();
        while (localIterator.hasNext()) {
          Map.Entry localEntry = (Map.Entry) localIterator.next();
          String key = (String) localEntry.getKey();

          if ((key != null) && (key.equalsIgnoreCase(header))) {
            if ((localEntry.getValue() != null) && (((List) localEntry.getValue()).size() > 0)) {
              return (String) ((List) localEntry.getValue()).get(0);
            }
            return null;
          }
        }
      }
    }
    return null;
  }


  /**
   * The four defaults are set first, so a same-named entry in p.headers overwrites them, while
   * Connection is set afterwards and always wins. Only POST writes a body, which must be non-null,
   * and the output stream is closed here.
   */
  public static void writeRequest(HttpURLConnection paramHttpURLConnection, HttpRequest2 p) throws IOException {
    paramHttpURLConnection.setRequestProperty("Http-version", "HTTP/1.1");
    paramHttpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
    paramHttpURLConnection.setRequestProperty("Accept", "*/*");
    paramHttpURLConnection.setRequestProperty("Accept-Charset", "utf-8");
    if (p.headers != null) {
      for (Pair header : p.headers) {
        paramHttpURLConnection.setRequestProperty((String) header.first, (String) header.second);

      }
    }
    paramHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
    paramHttpURLConnection.setRequestMethod(p.method.toString());
    if (p.method == HttpRequest2.HttpMethod.POST) {
      paramHttpURLConnection.setRequestProperty("Content-Type", p.contentType);
      paramHttpURLConnection.setRequestProperty("Content-Length", p.body.length + "");
      paramHttpURLConnection.setDoOutput(true);
      OutputStream outPut = paramHttpURLConnection.getOutputStream();
      outPut.write(p.body);
      outPut.flush();
      outPut.close();
    }
  }


  /**
   * Copies every header list into fieldValues, stores the content type in text and the content
   * length in timestamp, which is -1 when unknown. prefix takes everything after "charset=", so
   * "text/html; charset=GBK" gives "GBK"; without that marker or a content type it is "utf-8".
   */
  public static void readResponseHeaders(
      HttpURLConnection paramHttpURLConnection, LookupResult paramLookupResult) {
    for (Map.Entry entry : paramHttpURLConnection.getHeaderFields().entrySet()) {
      paramLookupResult.fieldValues.put((String) entry.getKey(), new ArrayList((Collection) entry.getValue()));
    }

    paramLookupResult.text = paramHttpURLConnection.getContentType();

    paramLookupResult.timestamp = paramHttpURLConnection.getContentLength();
    if (paramLookupResult.text != null) {
      int i = paramLookupResult.text.indexOf("charset=");
      if (i > -1) {
        String charset = paramLookupResult.text.substring(i + 8);
        if (charset != null) {
          paramLookupResult.prefix = charset;
        }
      } else {
        paramLookupResult.prefix = "utf-8";
      }
    } else {
      paramLookupResult.prefix = "utf-8";
    }

    int i = 0;
    try {
      // Walks header fields by index until a null value. Only the part of Set-Cookie before the first
      // ';' is kept, as "name=value".
      while (paramHttpURLConnection.getHeaderField(i) != null) {
        // A key matches when it contains set-cookie in any case. A first part with no '=', as in
        // "flag; Path=/", is stored as "=" because both helpers return empty.
        if (paramHttpURLConnection.getHeaderFieldKey(i) != null && paramHttpURLConnection.getHeaderFieldKey(i).toLowerCase().indexOf("set-cookie") > -1) {
          String[] cookieHeader = paramHttpURLConnection.getHeaderField(i).split(";");
          String cookieName = getCookieName(cookieHeader[0]);
          String cookieValue = getCookieValue(cookieHeader[0]);
          paramLookupResult.names.add(cookieName + "=" + cookieValue);
        }
        i++;
      }
    } catch (IllegalArgumentException localIllegalArgumentException) {
    }
  }

  private static byte[] readAll(InputStream paramInputStream)
      throws IOException {
    byte[] arrayOfByte = new byte[128];
    if (paramInputStream == null) {
      throw new IOException();
    }
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(1024);
    int i = 0;
    for (; ; ) {
      int j = paramInputStream.read(arrayOfByte);
      if (j == -1) {
        break;
      }
      i += j;
      localByteArrayOutputStream.write(arrayOfByte, 0, j);
    }
    return localByteArrayOutputStream.toByteArray();
  }


  public static String getHost2(String paramString) {
    // Returns the host alone, without a port. URI.create throws IllegalArgumentException for a
    // malformed string.
    URI localURI = URI.create(paramString);
    return localURI.getHost();
  }

  public static String getCookieName(String paramString) {
    // 61 is '='. The name is everything before the first '=', or empty when there is none.
    int i = paramString.indexOf(61);
    if (i == -1) {
      return "";
    }
    return paramString.substring(0, i);
  }

  public static String getCookieValue(String paramString) {
    // Takes everything after the first '=', so "a=b=c" yields "b=c", and returns empty when no '='
    // exists.
    int i = paramString.indexOf(61);
    if (i == -1) {
      return "";
    }
    return paramString.substring(i + 1, paramString.length());
  }
}
