/**
 * Unpacks a length-prefixed byte block, decompressing it only when its two size fields differ, and
 * pushes an 8-bit indexed pixel buffer to NodeList.imageConsumer using the width, height and
 * colour model that ContentNode.createImage stored.
 */
final class PackedImage {
    static int drawCount;
    static int blockCacheCount = 0;
    static int unpackCount;
    static int[] table = null;
    static int[] buffer = new int[100];

    static final byte[] unpack(boolean setMode, boolean logProgress, byte[] packed) {
        try {
            unpackCount++;
            // Bytes 0-2 and 3-5 are big-endian 24-bit sizes; shift counts use their low 5 bits, so
            // these shifts are by 16 and 8, and bytes 0x00, 0x10, 0x00 give 4096.
            int size =
                    ((packed[0] << -2034072016) & 16711680)
                            + (((packed[1] & 255) << 1933144520) + (packed[2] & 255));
            if (setMode) {
                blockCacheCount = 52;
            }
            int packedSize = (255 & packed[5]) + (((packed[3] & 255) << -2000326288) + ((packed[4] << 993283720) & 65280));
            // Equal sizes mean the data after the 6-byte header is stored raw and copied out
            // whole; otherwise the packed size must fit after the header before decompression
            // fills size bytes.
            if (size != packedSize) {
                if (packedSize > packed.length - 6) {
                    throw new RuntimeException("Packed data length " + (packed.length - 6) + " is less than " + packedSize);
                }
                if (logProgress) {
                    PacketBuffer.showProgress(0, "Unpacking ", -42);
                }
                byte[] unpacked = new byte[size];
                Decompressor.decompress(unpacked, size, packed, packedSize, 6);
                return unpacked;
            } else {
                byte[] unpacked = new byte[packed.length + -6];
                ArrayUtil.copy(packed, 6, unpacked, 0, unpacked.length);
                return unpacked;
            }
        } catch (RuntimeException ex) {
            throw Errors.wrapError(
                    ex,
                    "da.B(" + setMode + ',' + logProgress + ',' + (packed != null ? "{...}" : "null") + ')');
        }
    }

    static final void drawPixels(int dummy, byte[] pixels) {
        try {
            // Only dummy values above 1 push pixels, and nothing is sent while no consumer is set;
            // each push sends the whole image with a scan width equal to the image width, then
            // signals completion with status 3.
            if (dummy > 1) {
                ++drawCount;
                if (NodeList.imageConsumer != null) {
                    NodeList.imageConsumer.setPixels(0, 0, BufferPool.imageWidth, ErrorReporter.imageHeight, BitmapFont.colorModel, pixels, 0, BufferPool.imageWidth);
                    NodeList.imageConsumer.imageComplete(3);
                }
            }
        } catch (RuntimeException ex) {
            throw Errors.wrapError(
                    ex,
                    "da.A("
                            + dummy
                            + ','
                            + (pixels != null ? "{...}" : "null")
                            + ')');
        }
    }
}
