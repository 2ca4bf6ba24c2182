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

    /** The placeholder logo: a blank 256 x 64 TGA with a 256-colour palette, as ContentNode.createImage reads it. */
    static byte[] logo() {
        byte[] tga = new byte[18 + 768 + 256 * 64];
        tga[13] = 1;
        tga[14] = 64;
        tga[18] = tga[19] = tga[20] = 64;
        return tga;
    }

    /** Writes the content stand-in's archives: java -cp 'target/classes:target/lib/*' ContentMaker stubs/content */
    public static void main(String[] args) throws IOException {
        java.io.File dir = new java.io.File(args.length > 0 ? args[0] : "stubs/content");
        dir.mkdirs();
        int[] twelve = new int[12];
        Object[][] config = {
                { "Item 1", "An item.", "", 1, 0, 0, 0, 0, 0, 0, 0 }, { "Item 2", "A members item.", "", 1, 0, 0, 0, 0, 0, 0, 1 } };
        Object[][] characters = { { "Character", "A character.", 1, 1, 1, 1, 1, twelve, 0, 0, 0, 0, 128, 128, 1, 1, 1, "" } };
        Object[][] texts = { { "Text", "A text." } };
        Object[][] animations = { { "Animation", 0, 0, 0, 0, 0 } };
        Object[][] objects = { { "Tree", "A tree.", "Examine", "", "tree", 1, 1, 1, 0 },
                { "Table", "A table.", "Examine", "", "table", 2, 1, 1, 0 } };
        Object[][] walls = { { "Wall", "A wall.", "", "", 192, PackUtil.packCoords(96, 160, 29319, 128), PackUtil.packCoords(96, 160, 29319, 128), 1, 0 } };
        Object[][] roofs = { { 128, 2 } };
        Object[][] tiles = { { PackUtil.packCoords(64, 96, 29319, 96), 1, 0 }, { 0, 3, 1 }, { PackUtil.packCoords(255, 0, 29319, 96), 4, 1 } };
        Object[][] spells = { { "Spell", "A spell.", 1, 1, 1, new int[] { 1 }, new int[] { 1 } } };
        Object[][] prayers = { { "Prayer", "A prayer.", 1, 1 } };
        write(dir, "config", wrap(true, config(config, characters, texts, animations, objects, walls, roofs, tiles, new Object[0][], spells, prayers)));
        write(dir, "logo", wrap(false, archive(false, "logo.tga", logo())));
        write(dir, "huffman", wrap(false, archive(true, "codes.dat", huffman())));
        write(dir, "sounds", wrap(true, archive(false, "chat.pcm", new byte[2205])));
        int[][] s = section();
        java.util.Arrays.fill(s[HEIGHT], 20);
        java.util.Arrays.fill(s[COLOUR], 40);
        for (int x = 30; x < 48; x++) for (int y = 30; y < 48; y++) s[HEIGHT][x * 48 + y] = 20 + 4 * Math.min(x - 30, y - 30);
        for (int i = 10; i < 16; i++) {
            s[HORIZONTAL_WALL][i * 48 + 10] = s[HORIZONTAL_WALL][i * 48 + 16] = 1;
            s[VERTICAL_WALL][10 * 48 + i] = s[VERTICAL_WALL][16 * 48 + i] = 1;
            for (int j = 10; j < 16; j++) s[ROOF][i * 48 + j] = 1;
        }
        s[HORIZONTAL_WALL][12 * 48 + 10] = 0;
        s[DIAGONAL][20 * 48 + 10] = 1;
        for (int x = 20; x < 26; x++) for (int y = 20; y < 26; y++) s[DECORATION][x * 48 + y] = 3;
        for (int y = 2; y < 40; y++) s[DECORATION][5 * 48 + y] = 1;
        s[DIAGONAL][30 * 48 + 10] = s[DIAGONAL][34 * 48 + 14] = 48001;
        s[DIAGONAL][12 * 48 + 12] = s[DIAGONAL][13 * 48 + 12] = 48002;
        write(dir, "maps", wrap(false, archive(true, "m04949.dat", dat(s), "m04949.loc", loc(s))));
        write(dir, "land", wrap(false, archive(true, "m04949.hei", hei(s))));
    }

    static void write(java.io.File dir, String name, byte[] data) throws IOException {
        java.nio.file.Files.write(new java.io.File(dir, name).toPath(), data);
    }
}
