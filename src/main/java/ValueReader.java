final class ValueReader {
    static String[] names;

    /**
     * Reads one unsigned byte of the config integers at the shared cursor and advances it.
     */
    static final int readValue(int k) {
        return HuffmanCodec.scratchBuffer[Errors.intReadPos++] & 0xff;
    }
}
