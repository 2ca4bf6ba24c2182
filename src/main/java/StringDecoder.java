/**
 * Two static routines plus a character table. fillSpan blends palette colours into an int row,
 * taking a new entry every 4 pixels. decodeString reads a length from a PacketBuffer, decodes that
 * many bytes with Codec.huffman.decode and converts them with GameFrame.readString. The static
 * block maps every byte value to nine times its position in a fixed character string.
 */
final class StringDecoder
{
    static int callCount;
    static int[] charCodes;
    static String[] labels;
    static int phase;
    static int decodeCount;
    static int[] wordTable;
    static int tempIndex;
    static int[] scratchBuffer;
    
    static final void fillSpan(int outPos, int sample, int dummy, int srcPos, int count, int srcStep, int[] dest, final int[] palette) {
        boolean altFlow = client.altFlow;
        try {
            callCount++;
            // ~count <= -1 holds for count >= 0, so the pixel count comes in negated and only
            // negative counts draw anything.
            if (~count <= -1) {
                return;
            }
            // The palette index is bits 8-15 of srcPos, since -400515352 masks to a shift of 8.
            // srcStep is the per-pixel increment, times 4 because a new entry is read every 4
            // pixels.
            sample = palette[(srcPos >> -400515352 & 0xFF)];
            srcStep <<= 2;
            srcPos += srcStep;
            // blocks is negative and counts up to 0, one 16-pixel block per pass, then remainder =
            // -(count % 16) pixels follow; count -37 gives blocks -2, so 32 pixels, then 5.
            int blocks = count / 16;
            int loopFlag;
            // With client.altFlow set, each loop starts on its write branch, so one block and one
            // leftover pixel are written before either count is checked.
            if (altFlow) {
                loopFlag = 0;
            }
            else {
                loopFlag = 1;
            }
            while (true) {
                if (loopFlag != 0) {
                    if (~blocks <= -1) {
                        final int remainder = -(count % 16);
                        // Any dummy other than 1572404001 skips the leftover pixels.
                        if (dummy != 1572404001) {
                            return;
                        }
                        int index = 0;
                        int innerFlag;
                        if (altFlow) {
                            innerFlag = 0;
                        }
                        else {
                            innerFlag = 1;
                        }
                        while (true) {
                            if (innerFlag != 0) {
                                if (remainder <= index) {
                                    return;
                                }
                                innerFlag = 0;
                            }
                            else {
                                // The index is fixed before dest[outPos++] is read, so each pixel
                                // is replaced in place by the sample plus the old pixel with every
                                // channel halved, then outPos moves on.
                                dest[outPos] = sample + CacheFile.bitAnd(8355711, dest[outPos++] >> 1490828481);
                                if ((index & 0x3) == 0x3) {
                                    sample = palette[0xFF & srcPos >> 1848594408];
                                    srcPos = srcPos + srcStep;
                                }
                                ++index;
                                innerFlag = 1;
                            }
                        }
                    }
                    loopFlag = 0;
                }
                else {
                    dest[outPos] = sample + (CacheFile.bitAnd(dest[outPos++], 16711422) >> -1470502463);
                    dest[outPos] = sample + CacheFile.bitAnd(8355711, dest[outPos++] >> 1858148929);
                    dest[outPos] = sample + (CacheFile.bitAnd(dest[outPos++], 16711422) >> 1391565185);
                    dest[outPos] = sample + CacheFile.bitAnd(dest[outPos++] >> 1894216513, 8355711);
                    sample = palette[(srcPos >> -1428322232 & 0xFF)];
                    dest[outPos] = sample + CacheFile.bitAnd(8355711, dest[outPos++] >> -384585087);
                    srcPos += srcStep;
                    dest[outPos] = sample + (CacheFile.bitAnd(dest[outPos++], 16711422) >> 1562620097);
                    dest[outPos] = sample + CacheFile.bitAnd(8355711, dest[outPos++] >> -346450111);
                    dest[outPos] = sample + (CacheFile.bitAnd(16711423, dest[outPos++]) >> 1171511873);
                    sample = palette[(srcPos & 0xFF52) >> 1601924360];
                    srcPos += srcStep;
                    dest[outPos] = sample + (CacheFile.bitAnd(16711422, dest[outPos++]) >> 1259557761);
                    dest[outPos] = sample + CacheFile.bitAnd(8355711, dest[outPos++] >> -941271903);
                    dest[outPos] = sample + (CacheFile.bitAnd(16711423, dest[outPos++]) >> 1572404001);
                    dest[outPos] = sample + CacheFile.bitAnd(8355711, dest[outPos++] >> 1762574753);
                    sample = palette[(srcPos & 0xFFCA) >> 669304264];
                    dest[outPos] = sample + CacheFile.bitAnd(dest[outPos++] >> -1672291711, 8355711);
                    srcPos += srcStep;
                    dest[outPos] = sample + (CacheFile.bitAnd(dest[outPos++], 16711422) >> -833235999);
                    dest[outPos] = sample + CacheFile.bitAnd(8355711, dest[outPos++] >> 430664833);
                    dest[outPos] = sample + (CacheFile.bitAnd(16711423, dest[outPos++]) >> -1563402239);
                    sample = palette[(srcPos & 0xFF6E) >> 1551853000];
                    srcPos += srcStep;
                    blocks++;
                    loopFlag = 1;
                }
            }
        }
        catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "la.A(" + outPos + ',' + sample + ',' + dummy + ',' + srcPos + ',' + count + ',' + srcStep + ',' + ((dest != null) ? "{...}" : "null") + ',' + ((palette != null) ? "{...}" : "null") + ')');
        }
    }
    
    static final String decodeString(final int check, final int maxLength, final PacketBuffer packetBuffer) {
        try {
            ++StringDecoder.decodeCount;
            try {
                // The length is read before check is tested, so a wrong check still consumes it
                // from the buffer and then returns null.
                int length = packetBuffer.readSmartShort((byte) -60);
                if (check != -256) {
                    return null;
                }
                // ~length < ~maxLength means length > maxLength, so longer strings are cut to
                // maxLength.
                if (~length < ~maxLength) {
                    length = maxLength;
                }
                final byte[] array = new byte[length];
                // position advances by the value decode returns, not by length.
                packetBuffer.position += Codec.huffman.decode(length, 0, packetBuffer.position, array, -19380, packetBuffer.data);
                // check + 9019 is 8763 here, since any check other than -256 has already returned
                // null.
                return GameFrame.readString(0, check + 9019, length, array);
            }
            catch (Exception ex) {
                // Any exception from reading the length, allocating, decoding or converting turns
                // into the literal result "Cabbage".
                return "Cabbage";
            }
        }
        catch (RuntimeException ex2) {
            throw Errors.wrapError(ex2, "la.B(" + check + ',' + maxLength + ',' + ((packetBuffer != null) ? "{...}" : "null") + ')');
        }
    }
    
    static {
        final String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00a3$%^&*()-_=+[{]};:\'@#~,<.>/?\\| ";
        StringDecoder.charCodes = new int[256];
        for (int i = 0; i < 256; ++i) {
            // indexOf gives -1 for a character not in the string, which becomes 74; each code is
            // that position times 9, so 'A' maps to 0, 'B' to 9 and 'a' to 234.
            int index = characters.indexOf(i);
            if (~index == 0x0) {
                index = 74;
            }
            StringDecoder.charCodes[i] = index * 9;
        }
        StringDecoder.phase = 0;
    }
}
