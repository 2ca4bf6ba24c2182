/**
 * Thin wrappers: a byte copy through System.arraycopy, and zeroing an int range.
 */
final class ArrayUtil {

    static final void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    static final void clear(int[] data, int offset, int length) {
        java.util.Arrays.fill(data, offset, offset + length, 0);
    }
}
