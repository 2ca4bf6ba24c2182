/**
 * Shared cache archive, a 100000-byte glyph store that drawGlyph fills, and the user id.
 */
final class FontData {
    static CacheArchive cacheArchive;
    static byte[] glyphData = new byte[100000];
    static long userId;
}
