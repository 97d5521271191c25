package cn.com.evteria.weibo.sina;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * A Store held in memory only.
 */
public class MemoryStore extends BasicCookieStore implements Store {
	private static final long serialVersionUID = 1L;
}
