final class CharMap {
    static String[] texts;
    /**
     * The characters of bytes 128 to 159, the inverse of HuffmanCodec.writeString; 0 where it
     * maps none.
     */
    static char[] charTable = { 8364, 0, 8218, 402, 8222, 8230, 8224, 8225, 710, 8240, 352, 8249, 338, 0, 381, 0,
            0, 8216, 8217, 8220, 8221, 8226, 8211, 8212, 732, 8482, 353, 8250, 339, 0, 382, 376 };

    /**
     * Reads four bytes big-endian of the config integers at the shared cursor and advances it.
     */
    static final int nextInt(int k) {
        int value = PixelRenderer.readInt32(114, HuffmanCodec.scratchBuffer, Errors.intReadPos);
        Errors.intReadPos += 4;
        return value;
    }
}
