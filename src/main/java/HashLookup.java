/**
 * Holds a record of int and String fields filled by configure, plus two static services. lookup
 * resolves a string key to a 24-bit value from a packed byte table. allModes returns six DebugUtil
 * instances taken from other classes. The mode passed to configure decides how much of the record
 * it writes.
 */
final class HashLookup {
    static int callCount;
    static int depth;
    static String[] labels;

    /**
     * Only name and label are stored when mode is -117 or higher; every other field, and
     * configureCount, changes only for lower modes. caption and hint are read only in the error
     * message.
     */
    final void configure(int id, String caption, String hint, int x, int mode, int height, String label, int y, int width,
               int offset, String title, String name) {
        try {
            this.name = name;
            this.label = label;
            if (mode >= -117) {
                return;
            }
            // configureCount therefore counts only the full configurations.
            configureCount++;
            this.width = width;
            this.offset = offset;
            this.title = title;
            this.y = y;
            this.x = x;
            this.height = height;
            this.id = id;
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "eb.B("
                    + id
                    + ','
                    + (caption != null ? "{...}" : "null")
                    + ','
                    + (hint != null ? "{...}" : "null")
                    + ','
                    + x
                    + ','
                    + mode
                    + ','
                    + height
                    + ','
                    + (label != null ? "{...}" : "null")
                    + ','
                    + y
                    + ','
                    + width
                    + ','
                    + offset
                    + ','
                    + (title != null ? "{...}" : "null")
                    + ','
                    + (name != null ? "{...}" : "null")
                    + ')');
        }
    }

    int id;

    int x;

    int y;

    static CacheFile cache = null;

    int width;

    int height;
    String label;
    int offset;
    String title;
    /**
     * name stays null until configure stores one, which it does for every mode.
     */
    String name = null;

    // Hashes the upper-cased key and searches a table of 10-byte entries for it; returns the entry's value or 0.
    static final int lookup(byte[] data, String key, int flags) {
        boolean flowFlag = client.flowFlag;
        try {
            HashLookup.callCount++;
            // The first two bytes hold the entry count, and entry i starts at byte 2 + 10*i.
            int count = ImageSource.readUnsignedShort(data, 0, (byte) -109);
            // toUpperCase uses the default locale, so matching ignores case; an empty key leaves
            // hash at 0.
            key = key.toUpperCase();
            int hash = 0;
            int pos = 0;
            int outer;
            if (flowFlag) {
                outer = 0;
            } else {
                outer = 1;
            }
            while (true) {
                if (outer != 0) {
                    if (key.length() <= pos) {
                        if (flags != 65536) {
                            lookup(null, null, 34);
                        }
                        int entry = 0;
                        int inner;
                        if (flowFlag) {
                            inner = 0;
                        } else {
                            inner = 1;
                        }
                        while (true) {
                            if (inner != 0) {
                                // A count of 0 returns 0 without reading any entry.
                                if (count <= entry) {
                                    return 0;
                                }
                                inner = 0;
                                continue;
                            }
                            // Bytes 0 to 3 of the entry form a big-endian key with byte 0 highest;
                            // for example, bytes 00 00 07 FF give 2047.
                            int entryKey = (data[10 * entry + 5] & 0xff)
                                    + (256 * (data[10 * entry - -4] & 0xff) + (0xff & data[3 + entry * 10]) * 65536)
                                    + 16777216 * (0xff & data[2 + entry * 10]);
                            // The double negations add, so bytes 4 to 6 form a big-endian value
                            // from 0 to 16777215; bytes 7 to 9 are not read here.
                            int value = 65536 * (data[6 + entry * 10] & 0xff)
                                    - (-(256 * (0xff & data[10 * entry - -7])) + -(data[8 + 10 * entry] & 0xff));
                            // The scan is linear and the first equal key wins, so a stored value
                            // of 0 cannot be told apart from a miss.
                            if (hash == entryKey) {
                                return value;
                            }
                            entry++;
                            inner = 1;
                        }
                    }
                    outer = 0;
                    continue;
                }
                // hash = 61*hash + c - 32 with int wraparound; for "AB", 'A' gives 33 and 'B'
                // gives 33*61 + 34 = 2047.
                hash = -32 + 61 * hash + key.charAt(pos);
                pos++;
                outer = 1;
            }
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "eb.C("
                    + (data != null ? "{...}" : "null")
                    + ','
                    + (key != null ? "{...}" : "null")
                    + ','
                    + flags
                    + ')');
        }
    }

    static int configureCount;
    static int slot;
    static int[] table;
    static int loadCount;

    /**
     * Only code -32 yields the array, which is built fresh on each call in this fixed order; any
     * other code returns null without counting.
     */
    static final DebugUtil[] allModes(int code) {
        try {
            if (code != -32) {
                return null;
            }
            loadCount++;
            return new DebugUtil[] { HuffmanCodec.liveMode, PackUtil.wtrc, SharedTagsA.sharedMode, MapBuilder.wtwipMode,
                    Config.defaultMode, SceneRenderer.wtiMode };
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "eb.A(" + code + ')');
        }
    }

    static String emptyText = "";
}
