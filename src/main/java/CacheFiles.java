/**
 * Holds one shared static CacheFile reference, dataCache, and no methods.
 */
final class CacheFiles {
    static CacheFile dataCache;
}
