/**
 * Archives kept on disk in 520-byte sectors of the data file, found through the index file.
 */
final class CacheArchive {

    CacheArchive(int index, CacheFile data, CacheFile indexFile, int maxSize) {
    }

    final byte[] get(int id) {
        return null;
    }

    final boolean put(int id, byte[] bytes, int length) {
        return false;
    }
}
