package cn.com.evteria.weibo.sina;

import org.apache.http.client.CookieStore;

/**
 * Where the Sina requests keep the cookies of their session.
 */
public interface Store extends CookieStore {
}
