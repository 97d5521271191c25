package cn.com.evteria.weibo.sina;

/**
 * The Store every Sina request uses.
 */
public class StoreManager {
	private static Store store;

	public static synchronized Store getStore() {
		return store;
	}

	public static synchronized void setStore(Store newStore) {
		store = newStore;
	}

	/** Starts a fresh session: forgets the cookies kept so far. */
	public static synchronized void initialize() {
		if (store != null) {
			store.clear();
		}
	}
}
