package unnamed;

/**
 * One index record of GifCache: the image name and where its bytes lie in the "dat" file.
 */
class CacheEntry {
    String name;
    int offset;
    int length;
}
