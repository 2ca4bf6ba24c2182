import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Makes content archives in the layouts the client reads: the content stand-in's folder
 * (stubs/content/) was written with it, and tests build their archives with it.
 */
final class ContentMaker {
    /** Per config section, the type of each table in loader order: s string, b byte, h short, i int, B 12 bytes, L and l byte-counted lists of shorts and bytes. */
    static final String[] CONFIG_LAYOUT = { "ssshibbhibb", "ssbbbbbBiiiihhbbbs", "ss", "sibbbb", "sssssbbbb", "sssshiibb", "bb", "ibb", "",
            "ssbbbLl", "ssbb" };

    /** An archive body: the entry table, then each entry, bzip2-packed without its header when pack is set. */
    static byte[] archive(boolean pack, Object... namesAndData) throws IOException {
        int count = namesAndData.length / 2;
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(table, count, 2);
        for (int i = 0; i < count; i++) {
            String name = ((String) namesAndData[2 * i]).toUpperCase();
            byte[] data = (byte[]) namesAndData[2 * i + 1];
            byte[] stored = pack ? bzip2(data) : data;
            int hash = 0;
            for (int c = 0; c < name.length(); c++) hash = hash * 61 + name.charAt(c) - 32;
            put(table, hash, 4);
            put(table, data.length, 3);
            put(table, stored.length, 3);
            body.write(stored);
        }
        body.writeTo(table);
        return table.toByteArray();
    }

    /** The 6-byte size header of a downloaded archive, then the body, packed whole when pack is set. */
    static byte[] wrap(boolean pack, byte[] body) throws IOException {
        byte[] stored = pack ? bzip2(body) : body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, body.length, 3);
        put(out, stored.length, 3);
        out.write(stored);
        return out.toByteArray();
    }

    /** A config archive; sections[s][item][table] follows CONFIG_LAYOUT[s]. */
    static byte[] config(Object[][]... sections) throws IOException {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        ByteArrayOutputStream ints = new ByteArrayOutputStream();
        for (int s = 0; s < CONFIG_LAYOUT.length; s++) {
            Object[][] items = sections[s];
            put(ints, items.length, 2);
            for (int t = 0; t < CONFIG_LAYOUT[s].length(); t++) {
                for (Object[] item : items) {
                    char type = CONFIG_LAYOUT[s].charAt(t);
                    if (type == 's') {
                        strings.write(((String) item[t]).getBytes("ISO-8859-1"));
                        strings.write(0);
                    } else if (type == 'B' || type == 'L' || type == 'l') {
                        int[] values = (int[]) item[t];
                        if (type != 'B') put(ints, values.length, 1);
                        for (int v : values) put(ints, v, type == 'L' ? 2 : 1);
                    } else {
                        put(ints, (Integer) item[t], type == 'b' ? 1 : type == 'h' ? 2 : 4);
                    }
                }
            }
        }
        return archive(false, "string.dat", strings.toByteArray(), "integer.dat", ints.toByteArray());
    }

    static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out, 1)) {
            bz.write(data);
        }
        byte[] packed = out.toByteArray();
        return java.util.Arrays.copyOfRange(packed, 4, packed.length);
    }

    static void put(ByteArrayOutputStream out, int value, int bytes) {
        for (int shift = 8 * (bytes - 1); shift >= 0; shift -= 8) out.write(value >> shift);
    }

    /** Layers of a map section description: int[8][2304], each tile at x * 48 + y. */
    static final int HEIGHT = 0, COLOUR = 1, VERTICAL_WALL = 2, HORIZONTAL_WALL = 3, DIAGONAL = 4, ROOF = 5, DECORATION = 6, DIRECTION = 7;

    /**
     * A blank section. HEIGHT and COLOUR hold the stored bytes (even ones only survive .hei);
     * VERTICAL_WALL, HORIZONTAL_WALL and ROOF hold 1-based wall and roof ids, DECORATION 1-based tile
     * ids and DIRECTION 0..7. DIAGONAL holds a wall id (1..255 for the low-to-high diagonal, 12001..
     * for the other) or 48001 + an object id. Objects, roofs, decorations and directions below 128.
     */
    static int[][] section() {
        return new int[8][2304];
    }

    /** The flat 20736-byte .jm file: heights and colours as running sums, then each layer, diagonals in two bytes. */
    static byte[] jm(int[][] s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int layer = 0; layer < 8; layer++) {
            for (int i = 0, last = 0; i < 2304; i++) {
                put(out, layer < 2 ? s[layer][i] - last : s[layer][i], layer == DIAGONAL ? 2 : 1);
                last = s[layer][i];
            }
        }
        return out.toByteArray();
    }

    /** The .hei entry: halved heights then colours, as 7-bit deltas running along x for each y, in runs. */
    static byte[] hei(int[][] s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int layer = 0; layer < 2; layer++) {
            int[] deltas = new int[2304];
            int last = layer == 0 ? 64 : 35;
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 48; x++) {
                    deltas[x * 48 + y] = s[layer][x * 48 + y] / 2 - last & 0x7f;
                    last = s[layer][x * 48 + y] / 2;
                }
            }
            runs(out, deltas, false);
        }
        return out.toByteArray();
    }

    /** The .dat entry: walls, both diagonal layers, then roofs, decorations and directions in runs. */
    static byte[] dat(int[][] s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 2304; i++) out.write(s[VERTICAL_WALL][i]);
        for (int i = 0; i < 2304; i++) out.write(s[HORIZONTAL_WALL][i]);
        for (int i = 0; i < 2304; i++) out.write(s[DIAGONAL][i] < 12000 ? s[DIAGONAL][i] : 0);
        for (int i = 0; i < 2304; i++) out.write(s[DIAGONAL][i] > 12000 && s[DIAGONAL][i] < 24000 ? s[DIAGONAL][i] - 12000 : 0);
        runs(out, s[ROOF], true);
        runs(out, s[DECORATION], false);
        runs(out, s[DIRECTION], true);
        return out.toByteArray();
    }

    /** The .loc entry: each object as its id + 1, the tiles between as skips of up to 127. */
    static byte[] loc(int[][] s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 2304;) {
            int skip = 0;
            while (i + skip < 2304 && skip < 127 && s[DIAGONAL][i + skip] <= 48000) skip++;
            out.write(skip > 0 ? 128 + skip : s[DIAGONAL][i] - 48000);
            i += Math.max(skip, 1);
        }
        return out.toByteArray();
    }

    /** A byte below 128 is a literal; 128 + n repeats the last literal n times, or gives n zeros with zeros set. */
    static void runs(ByteArrayOutputStream out, int[] values, boolean zeros) {
        for (int i = 0; i < values.length;) {
            int repeat = zeros ? 0 : values[i];
            if (!zeros || values[i] != 0) out.write(values[i++]);
            int run = 0;
            while (i + run < values.length && run < 127 && values[i + run] == repeat) run++;
            if (run > 0) out.write(128 + run);
            i += run;
        }
    }

    /**
     * The Huffman table (the huffman entry): byte i is the code length in bits of byte value i, 0
     * for none. HuffmanCodec gives each value, in byte order, the next free code of its length.
     * Common text characters get 6 bits, every other value 9.
     */
    static byte[] huffman() {
        byte[] lengths = new byte[256];
        for (int i = 0; i < 256; i++) lengths[i] = (byte) (" etaoinshrdlucmfwypvbgkjqxz.,!?'".indexOf(i) >= 0 ? 6 : 9);
        return lengths;
    }
}
