/*
 * Acts as an AWT image producer with one consumer and unpacks named entries from an in-memory
 * archive. The consumer lives in NodeList.imageConsumer: addConsumer and startProduction overwrite
 * it, removeConsumer clears it only for the same object, and the synchronized methods guard that
 * shared field. The static helpers read big-endian shorts, find an archive entry by a hash of its
 * name and then copy or decompress it, and put a 24-byte cache header into a PacketBuffer. Every
 * method counts its calls in a static field and wraps runtime failures with a trace of its
 * arguments.
 */
import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.IOException;

final class ImageSource implements ImageProducer, ImageObserver {
    static int resendCount;
    static int itemCount;

    /**
     * A second call replaces the stored consumer without notifying the first, and the setup calls
     * go out at once.
     */
    public final synchronized void addConsumer(ImageConsumer consumer) {
        try {
            addCount++;
            NodeList.imageConsumer = consumer;
            // Dimensions are taken from BufferPool.imageWidth and ErrorReporter.imageHeight as they
            // stand when the consumer registers.
            consumer.setDimensions(BufferPool.imageWidth, ErrorReporter.imageHeight);
            consumer.setProperties(null);
            consumer.setColorModel(BitmapFont.colorModel);
            // Hints 14 is ImageConsumer TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS (2 + 4 +
            // 8).
            consumer.setHints(14);
        } catch (RuntimeException err) {
            // The trace shows references only as "{...}" or "null", and the throwable from
            // Errors.wrapError replaces the original.
            throw Errors.wrapError(err, new StringBuffer("na.addConsumer(").append(consumer != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Returning true asks, under the ImageObserver contract, for further updates; no argument is
     * examined.
     */
    public final boolean imageUpdate(Image image, int x, int y, int width, int height, int flags) {
        try {
            updateCount++;
            return true;
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("na.imageUpdate(").append(image != null ? "{...}" : "null").append(',').append(x).append(',').append(y).append(',').append(width).append(',').append(height).append(',').append(flags).append(')').toString());
        }
    }

    public final void requestTopDownLeftRightResend(ImageConsumer consumer) {
        try {
            resendCount++;
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("na.requestTopDownLeftRightResend(").append(consumer != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Returns the big-endian unsigned 16-bit value at offset; bytes 0x01, 0x02 give 258.
     */
    static final int readUnsignedShort(byte[] bytes, int offset, byte mode) {
        try {
            if (mode >= -39) {
                readUnsignedShort(null, -30, (byte) -18);
            }
            shortCount++;
            // Java takes shift counts mod 32, so this shifts by 8, and - - adds; masking with 0xff
            // stops negative bytes from sign-extending.
            return ((0xff & bytes[offset]) << -1232349112) - -(0xff & bytes[offset + 1]);
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("na.C(").append(bytes != null ? "{...}" : "null").append(',').append(offset).append(',').append(mode).append(')').toString());
        }
    }

    /**
     * Matching is by reference, and the call is counted even when nothing is cleared.
     */
    public final synchronized void removeConsumer(ImageConsumer consumer) {
        try {
            if (consumer == NodeList.imageConsumer) {
                NodeList.imageConsumer = null;
            }
            removeCount++;
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("na.removeConsumer(").append(consumer != null ? "{...}" : "null").append(')').toString());
        }
    }

    public final void startProduction(ImageConsumer consumer) {
        try {
            addConsumer(consumer);
            startCount++;
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("na.startProduction(").append(consumer != null ? "{...}" : "null").append(')').toString());
        }
    }
    static String[] strings = new String[100];
    static int shortCount;
    static String[] keys;
    static int unpackCount;
    static int startCount;
    static int updateCount;
    static String[] names;
    static int consumerCheckCount;
    static int addCount;
    static int removeCount;
    static int headerCount;

    /**
     * True only when consumer is the stored object itself, including both being null.
     */
    public final synchronized boolean isConsumer(ImageConsumer consumer) {
        try {
            consumerCheckCount++;
            if (NodeList.imageConsumer != consumer) {
                return false;
            }
            return true;
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("na.isConsumer(").append(consumer != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Returns the bytes of the entry whose stored hash equals the hash of name, or null when tag
     * is not -5315 or nothing matches. src holds a two-byte count, one 10-byte record per entry,
     * then the entries' data back to back in record order. Each loop alternates a bound test (flag
     * 1) and one step (flag 0); with client.controlFlag false it tests first.
     */
    static final byte[] unpackEntry(String name, int tag, byte[] src, byte[] dst, int extra) {
        boolean controlFlag = client.controlFlag;
        try {
            unpackCount++;
            // The count is read before tag is checked, so src needs two bytes even when null
            // follows.
            int entryCount = (0xff & src[1]) + 256 * (src[0] & 0xff);
            int hash = 0;

            if (tag != -5315) {
                return null;
            }

            name = name.toUpperCase();

            // entries are looked up by a hash of the upper-cased name
            int charIndex = 0;
            int loopFlag;
            if (controlFlag) { loopFlag = 0; } else { loopFlag = 1; }

            while (true) {
                if (loopFlag != 0) {
                    if (charIndex >= name.length()) break;
                    loopFlag = 0;
                } else {
                    // Overflow wraps: "A" (65) gives 33, and "AB" gives 33 * 61 + 66 - 32 = 2047.
                    hash = -32 + (name.charAt(charIndex) + 61 * hash);
                    charIndex++;
                    loopFlag = 1;
                }
            }

            // 2 - -x is 2 + x, so with 3 records data starts at 32; each skipped entry then moves
            // it on by its stored size.
            int dataOffset = 2 - -(10 * entryCount);
            int entry = 0;
            int entryFlag;
            if (controlFlag) { entryFlag = 0; } else { entryFlag = 1; }

            while (true) {
                if (entryFlag != 0) {
                    if (entryCount <= entry) return null;
                    entryFlag = 0;
                } else {
                    // Record bytes 0–3 hold the hash, 4–6 the unpacked size and 7–9 the stored
                    // size, all big-endian.
                    int entryHash = (src[4 + entry * 10] & 0xff) * 256 + (src[2 + entry * 10] & 0xff) * 16777216 - (-((src[entry * 10 + 3] & 0xff) * 65536) + -(src[5 + 10 * entry] & 0xff));
                    int entrySize = (src[10 * entry + 8] & 0xff) + ((0xff & src[10 * entry + 7]) * 256 + 65536 * (0xff & src[6 + 10 * entry]));
                    int storedSize = (src[10 * entry - -11] & 0xff) + (src[10 * entry - -9] & 0xff) * 65536 + 256 * (0xff & src[10 * entry + 10]);

                    // ~a == ~b holds exactly when a == b, so with repeated hashes the first record
                    // wins.
                    if (~hash == ~entryHash) {
                        if (dst == null) {
                            // A given dst gets no size check and must hold entrySize bytes; the
                            // extra tail of a new array stays zero.
                            dst = new byte[entrySize + extra];
                        }
                        // differing sizes mean the entry is stored compressed
                        if (storedSize != entrySize) {
                            Decompressor.decompress(dst, entrySize, src, storedSize, dataOffset);
                            if (!controlFlag) { return dst; }
                        }
                        int k = 0;
                        int copyFlag;
                        if (controlFlag) { copyFlag = 0; } else { copyFlag = 1; }
                        while (true) {
                            if (copyFlag != 0) {
                                // Reads as k >= entrySize; equal sizes mean a raw copy from
                                // dataOffset.
                                if (~k <= ~entrySize) return dst;
                                copyFlag = 0;
                            } else {
                                dst[k] = src[dataOffset + k];
                                k++;
                                copyFlag = 1;
                            }
                        }
                    }
                    dataOffset += storedSize;
                    entry++;
                    entryFlag = 1;
                }
            }
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("na.B(").append(name != null ? "{...}" : "null").append(',').append(tag).append(',').append(src != null ? "{...}" : "null").append(',').append(dst != null ? "{...}" : "null").append(',').append(extra).append(')').toString());
        }
    }

    /**
     * A cache that fails to seek or read, or that holds 24 zero bytes, is sent as 24 bytes of -1.
     * With no cache, the 24 zeros of the new array are sent.
     */
    static final void requestHeader(boolean flag, PacketBuffer buffer) {
        boolean controlFlag = client.controlFlag;
        try {
            headerCount++;
            byte[] bytes = new byte[24];

            if (HashLookup.cache != null) {
                try {
                    HashLookup.cache.seek((byte) -39, 0L);
                    HashLookup.cache.read((byte) 103, bytes);
                    int index = 0;
                    int phase;
                    if (controlFlag) { phase = 0; } else { phase = 1; }

                    // an all-zero block counts as unreadable
                    while (true) {
                        if (phase != 0) {
                            if (index < 24) {
                                phase = 0;
                                continue;
                            }
                        } else if (~bytes[index] == -1 || controlFlag) {
                            // Reached for a zero byte, since ~b == -1 means b == 0. The first
                            // nonzero byte falls through to the break instead and keeps the block
                            // as read.
                            index++;
                            phase = 1;
                            continue;
                        }
                        if (index >= 24) {
                            throw new IOException();
                        }
                        break;
                    }
                } catch (Exception err) {
                    int index = 0;
                    int phase;
                    if (controlFlag) { phase = 0; } else { phase = 1; }

                    while (true) {
                        if (phase != 0) {
                            if (index >= 24) break;
                            phase = 0;
                        } else {
                            bytes[index] = -1;
                            index++;
                            phase = 1;
                        }
                    }
                }
            }

            buffer.writeBytes(0, flag, 24, bytes);
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("na.A(").append(flag).append(',').append(buffer != null ? "{...}" : "null").append(')').toString());
        }
    }
}
