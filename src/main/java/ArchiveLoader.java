/**
 * Hands name, data and extra to ImageSource.unpackEntry and returns its bytes; k is not read.
 */
final class ArchiveLoader {
    static int wallCount;

    static final byte[] readEntry(String name, byte k, byte[] data, int extra) {
        return ImageSource.unpackEntry(name, -5315, data, null, extra);
    }
}
