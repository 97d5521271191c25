package unnamed;

/**
 * Background job of ContactCache2: drops the cached contacts once a refresh was requested, so
 * each number is looked up again on its next use.
 */
class ContactsLoader implements Runnable {
    final ContactCache2 cache;

    ContactsLoader(ContactCache2 cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        cache.clearCache();
        cache.lastRefresh = System.currentTimeMillis();
    }
}
