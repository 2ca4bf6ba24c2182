final class Checksum extends PacketBuffer {

    /**
     * CRC-32 of length bytes of data from offset, with CacheFile.crcTable.
     */
    static final int calculate(byte k, int offset, int length, byte[] data) {
        int crc = -1;
        for (int i = offset; i < offset + length; i++) {
            crc = crc >>> 8 ^ CacheFile.crcTable[(crc ^ data[i]) & 0xff];
        }
        return ~crc;
    }

    Checksum(int size) {
        super(size);
    }
}
