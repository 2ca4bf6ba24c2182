/**
 * Exception that keeps its cause and message in its own fields, calling the superclass constructor
 * with no arguments. Its static members are separate helpers: fillRowPairs writes palette colours
 * into an int row in pairs, readPacketString reads a string from a PacketBuffer through
 * StringDecoder.decodeString, and defaultProviders returns three Texture values taken from other
 * classes.
 */
final class ChainedException extends RuntimeException
{
    static int callCount;
    static int[] sampleBuffer;
    static int spare;
    static int arrayCount;
    static int fillCount;
    String message;
    Throwable cause;

    static final void fillRowPairs(int step, int dstPos, final byte marker, final int[] dest, final int length, final int[] palette, int colour, int srcPos) {
        final boolean altFlow = client.altFlow;
        try {
            ChainedException.fillCount++;
            // The pixel count is passed negated: a length of 0 or more returns at once.
            if (length >= 0) {
                return;
            }
            // srcPos holds the palette index in bits 8-15, since every shift here reduces to >> 8
            // and each mask keeps those bits, and step is doubled because one entry is read per
            // two pixels.
            step <<= 1;
            colour = palette[(0xFF03 & srcPos) >> 594909160];
            srcPos += step;
            // Any marker other than -78 returns after reading the first colour, writing nothing.
            if (marker != -78) {
                return;
            }
            // blocks is negative and counts up to 0, one 8-pixel block per pass, then remainder =
            // -(length % 8) single pixels follow; length -19 gives blocks -2, so 16 pixels, then
            // 3.
            int blocks = length / 8;
            int loopFlag;
            // When client.altFlow is set both loops begin on their write branch, so an 8-pixel
            // block and a leftover pixel are written before the counts are checked.
            if (altFlow) {
                loopFlag = 0;
            }
            else {
                loopFlag = 1;
            }
            while (true) {
                if (loopFlag != 0) {
                    if (blocks >= 0) {
                        final int remainder = -(length % 8);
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
                                dest[dstPos++] = colour;
                                if ((index & 0x1) == 0x1) {
                                    colour = palette[(srcPos & 0xFF81) >> -885929976];
                                    srcPos += step;
                                }
                                ++index;
                                innerFlag = 1;
                            }
                        }
                    }
                    loopFlag = 0;
                }
                else {
                    dest[dstPos++] = colour;
                    dest[dstPos++] = colour;
                    colour = palette[srcPos >> -1839666808 & 0xFF];
                    srcPos += step;
                    dest[dstPos++] = colour;
                    dest[dstPos++] = colour;
                    colour = palette[(srcPos & 0xFF1F) >> -724331576];
                    dest[dstPos++] = colour;
                    srcPos += step;
                    dest[dstPos++] = colour;
                    colour = palette[srcPos >> -331178424 & 0xFF];
                    dest[dstPos++] = colour;
                    srcPos += step;
                    dest[dstPos++] = colour;
                    colour = palette[(srcPos & 0xFFE3) >> -658355288];
                    srcPos += step;
                    blocks++;
                    loopFlag = 1;
                }
            }
        }
        catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "lb.A(" + step + ',' + dstPos + ',' + marker + ',' + ((dest != null) ? "{...}" : "null") + ',' + length + ',' + ((palette != null) ? "{...}" : "null") + ',' + colour + ',' + srcPos + ')');
        }
    }
    
    static final String readPacketString(final PacketBuffer packetBuffer, final int check) {
        try {
            // A check of 98 or less clears sampleBuffer first; -256 is the check decodeString
            // needs and 32767 caps the length.
            if (check <= 98) {
                ChainedException.sampleBuffer = null;
            }
            ++ChainedException.callCount;
            return StringDecoder.decodeString(-256, 32767, packetBuffer);
        }
        catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "lb.B(" + ((packetBuffer != null) ? "{...}" : "null") + ',' + check + ')');
        }
    }
    
    static final Texture[] defaultProviders(final int check) {
        try {
            ++ChainedException.arrayCount;
            if (check != 1) {
                return null;
            }
            return new Texture[] { ModeConfig.liveMode, SceneRenderer.renderMode, AudioOutput.STATE_WIP };
        }
        catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "lb.C(" + check + ')');
        }
    }
    
    ChainedException(final Throwable cause, final String message) {
        try {
            this.cause = cause;
            this.message = message;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }
}
