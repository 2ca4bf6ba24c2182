/*
 * Builds a synthetic config archive with ContentMaker and checks which static array
 * GameFrame.loadConfig fills from each column. config() fills every section by the type letters in
 * CONFIG_LAYOUT, using values that encode section, table and item, so each assertion names the
 * exact column expected in each array. Both tests load the same bytes; one passes true as the last
 * argument and the other false, and the false run expects item 1 to get members placeholder text
 * and zeroed fields. The loaded arrays are shared statics, so each test loads before it asserts.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigTest {

    /** Two items a section; table t of section s holds value(s, t, i) for item i, item 1 being members-only. */
    static byte[] config() throws Exception {
        // One entry per CONFIG_LAYOUT string; each character of a string gives the type of one
        // column.
        Object[][][] sections = new Object[ContentMaker.CONFIG_LAYOUT.length][][];
        for (int s = 0; s < sections.length; s++) {
            String layout = ContentMaker.CONFIG_LAYOUT[s];
            // Section 8 gets no items, every other section two; each item has one column per
            // layout character.
            sections[s] = new Object[s == 8 ? 0 : 2][layout.length()];
            for (int i = 0; i < sections[s].length; i++) {
                for (int t = 0; t < layout.length(); t++) {
                    char type = layout.charAt(t);
                    // 's' columns get a string naming section, table and item, for example
                    // "s10t1i1", except section 4 table 4, which is "model" for both items. 'B'
                    // gets a twelve-entry array ending in 255, 'L' and 'l' get the list {i, 7},
                    // and all other columns get value(s, t, i).
                    sections[s][i][t] = type == 's' ? (s == 4 && t == 4 ? "model" : "s" + s + "t" + t + "i" + i)
                            : type == 'B' ? new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 255 }
                            : type == 'L' || type == 'l' ? new int[] { i, 7 } : (Object) value(s, t, i);
                }
            }
            // Column 10 of section 0 holds the members flag: item 1 is members-only and item 0 is
            // not.
            if (s == 0) sections[0][1][10] = 1;
            if (s == 0) sections[0][0][10] = 0;
        }
        return ContentMaker.config(sections);
    }

    static int value(int s, int t, int i) {
        // Example: value(4, 5, 1) = 64 + 10 + 1 + 1 = 76. The +1 keeps every value nonzero, so it
        // differs from the zeros that free play writes.
        return s * 16 + t * 2 + i + 1;
    }

    @Test
    void loadsTheTablesMapBuilderReads() throws Exception {
        // An archive holding one entry named "config"; readEntry extracts that entry to pass to
        // the loader.
        byte[] data = ContentMaker.archive(false, "config", config());
        GameFrame.loadConfig(-20568, ArchiveLoader.readEntry("config", (byte) 79, data, 0), true);
        assertArrayEquals(new int[] { value(4, 5, 0), value(4, 5, 1) }, CacheFile.objectHeight);
        assertArrayEquals(new int[] { value(4, 6, 0), value(4, 6, 1) }, TileInfo.objectWidth);
        assertArrayEquals(new int[] { value(4, 7, 0), value(4, 7, 1) }, PackUtil.objectType);
        // Both items name the same string "model" in section 4 table 4, and the loader gives them
        // the same id.
        assertEquals(Config.configIds[0], Config.configIds[1]);
        assertArrayEquals(new int[] { value(5, 4, 0), value(5, 4, 1) }, PackUtil.wallHeight);
        assertArrayEquals(new int[] { value(5, 5, 0), value(5, 5, 1) }, DataTables.wallBackTexture);
        assertArrayEquals(new int[] { value(5, 6, 0), value(5, 6, 1) }, ColorTables.wallFrontTexture);
        assertArrayEquals(new int[] { value(5, 7, 0), value(5, 7, 1) }, WallInfo.blocking);
        assertArrayEquals(new int[] { value(5, 8, 0), value(5, 8, 1) }, CipherState.wallMode);
        assertArrayEquals(new int[] { value(6, 0, 0), value(6, 0, 1) }, Errors.roofHeight);
        assertArrayEquals(new int[] { value(6, 1, 0), value(6, 1, 1) }, RoofData.roofColour);
        assertArrayEquals(new int[] { value(7, 0, 0), value(7, 0, 1) }, NullTermStringReader.decorationColour);
        assertArrayEquals(new int[] { value(7, 1, 0), value(7, 1, 1) }, BitUtils.decorationType);
        assertArrayEquals(new int[] { value(7, 2, 0), value(7, 2, 1) }, DataTables.decorationBlocking);
        // The last 'B' entry, 255, is expected as -1, so those bytes are read signed.
        assertEquals(-1, TableSet.tables[1][11]);
        // Item 1's 'L' list {i, 7} arrives as {1, 7}.
        assertArrayEquals(new int[] { 1, 7 }, Palette.lists[1]);
        assertEquals("s10t1i1", TableSet.names[1]);
        assertEquals(value(10, 3, 1), Offsets.byteValues[1]);
        assertEquals("s0t0i1", BufferPool.poolNames[1]);
        assertEquals(value(0, 4, 1), Errors.table[1]);
    }

    @Test
    void freePlayReplacesMembersItems() throws Exception {
        byte[] data = ContentMaker.archive(false, "config", config());
        // With false, members-only items are expected to be replaced; item 0, not members-only,
        // keeps its name.
        GameFrame.loadConfig(-20568, ArchiveLoader.readEntry("config", (byte) 79, data, 0), false);
        assertEquals("s0t0i0", BufferPool.poolNames[0]);
        assertEquals("Members object", BufferPool.poolNames[1]);
        assertEquals("You need to be a member to use this object", Crc64Table.names[1]);
        // The members-only item's value here is zeroed, while the columns checked below keep their
        // values.
        assertEquals(0, Errors.table[1]);
        assertEquals(1, NullTermStringReader.tables[1]);
        assertEquals(value(0, 3, 1), GameFrame.sizes[1]);
        assertEquals(value(4, 7, 1), PackUtil.objectType[1]);
    }
}
