/*
 * Small checks of utility routines: keyed sorting, clamped interpolation, bit counting and
 * power-of-two rounding, the NodeList linked list, TimeSource's clock, colour packing and
 * resolving, and the fixed mode and provider lists.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void sortByKeyMovesValuesWithTheirKeys() {
        int[] keys = { 9, 3, 7, 3, -1, 7, 0 };
        String[] values = { "9", "3a", "7a", "3b", "-1", "7b", "0" };
        // The bounds are inclusive: 0 to 6 covers all seven entries.
        ArraySorter.sortByKey(0, keys, 0, 6, values);
        assertArrayEquals(new int[] { -1, 0, 3, 3, 7, 7, 9 }, keys);
        // Each value must still sit with its key. The order among equal keys is not checked.
        for (int i = 0; i < 7; i++) assertTrue(values[i].startsWith(String.valueOf(keys[i])), values[i]);
        int[] part = { 5, 4, 3, 2, 1 };
        // Only indexes 1 to 3 are sorted, so 5 at index 0 and 1 at index 4 stay where they are.
        ArraySorter.sortByKey(1, part, 0, 3, new Object[5]);
        assertArrayEquals(new int[] { 5, 2, 3, 4, 1 }, part);
    }

    @Test
    void interpolateClampsEachWeight() {
        // weights 100 + 30, 60 + 30, 0 + 30: 33 * 130 / 100 = 42, 29, 9
        assertEquals(7 + 42 + 29 + 9, ModeConfig.interpolate(false, 3, 7, 0, 33, 2, 30, 60));
        // With true, the first term's 42 is used for all three terms.
        assertEquals(7 + 3 * 42, ModeConfig.interpolate(true, 3, 7, 0, 33, 2, 30, 60));
        assertEquals(7 + 3 + 3, ModeConfig.interpolate(false, 2, 7, 0, 33, 0, -50, 0));
        assertEquals(5, ModeConfig.interpolate(false, 1, 0, 5, 10, 0, 150, 30));
        // With 0 terms, only the base of 7 is returned.
        assertEquals(7, ModeConfig.interpolate(false, 0, 7, 0, 33, 2, 30, 60));
    }

    @Test
    void bitCountAndRoundUp() {
        // The results are compared with Integer.bitCount over zero, negative, sign-bit and mixed
        // patterns.
        for (int v : new int[] { 0, 1, -1, 0x80000001, 0x12345678, 0x7fffffff, 0xf0f0f0f0 })
            assertEquals(Integer.bitCount(v), BitUtils.bitCount(false, v), Integer.toHexString(v));
        // Exact powers are returned unchanged. 0x40000001 rounds up to 0x80000000, which is
        // Integer.MIN_VALUE.
        int[][] pairs = { { 1, 1 }, { 2, 2 }, { 3, 4 }, { 64, 64 }, { 65, 128 }, { 0x40000001, 0x80000000 } };
        for (int[] p : pairs) assertEquals(p[1], MapBuilder.roundUpToPowerOfTwo(5109, p[0]));
    }

    @Test
    void nodeListOrderAndUnlinking() {
        NodeList list = new NodeList();
        assertNull(list.firstNode((byte) -63));
        ContentNode a = new ContentNode(), b = new ContentNode(), c = new ContentNode(), d = new ContentNode();
        list.addLast((byte) 40, a);
        list.addLast((byte) 40, b);
        list.addLast((byte) 40, c);
        // Adding a again moves it instead of adding it twice, so the list still holds four nodes.
        list.addLast((byte) 40, a);
        NodeList.insertAfter(-6, b, d);
        assertArrayEquals(new ContentNode[] { a, c, d, b }, walk(list));
        d.unlink(true);
        assertNull(d.next);
        // Adding c to another list removes it from this one.
        new NodeList().addLast((byte) 40, c);
        assertArrayEquals(new ContentNode[] { a, b }, walk(list));
    }

    /**
     * nextNode takes no node, so the list itself keeps the walk's position between calls. Four
     * slots are enough, because these lists never hold more nodes than that.
     */
    static ContentNode[] walk(NodeList list) {
        ContentNode[] out = new ContentNode[4];
        int n = 0;
        for (ContentNode node = list.firstNode((byte) -63); node != null; node = list.nextNode((byte) -40)) out[n++] = node;
        return java.util.Arrays.copyOf(out, n);
    }

    @Test
    void currentTimeNeverGoesBack() throws Exception {
        // Both fields are private statics, so they are read and written through reflection.
        Field last = TimeSource.class.getDeclaredField("lastMillis"), offset = TimeSource.class.getDeclaredField("offsetMillis");
        last.setAccessible(true);
        offset.setAccessible(true);
        long t0 = TimeSource.currentTime(50);
        long ahead = System.currentTimeMillis() + 60_000;
        // With lastMillis a minute in the future, the wall clock looks as if it went back.
        // currentTime must then return lastMillis plus the old offset and never go lower
        // afterwards.
        last.setLong(null, ahead);
        long before = offset.getLong(null);
        try {
            long t1 = TimeSource.currentTime(50);
            assertEquals(ahead + before, t1);
            assertTrue(t1 > t0 && TimeSource.currentTime(50) >= t1);
        } finally {
            // The call changes offsetMillis when the clock is behind lastMillis. The offset is put
            // back so later tests see the original value.
            offset.setLong(null, before);
        }
    }

    @Test
    void packedColourResolvesToRgb() {
        // packCoords keeps 5 bits of each channel: y is red, z green, x blue
        assertEquals(~(16 / 8 + 32 * (24 / 8) + 1024 * (8 / 8)), PackUtil.packCoords(16, 8, 29319, 24));
        SceneRenderer scene = new SceneRenderer();
        int[][] rgbs = { { 0, 0, 0 }, { 255, 255, 255 }, { 200, 100, 50 }, { 7, 128, 249 } };
        for (int[] c : rgbs) {
            // Each channel keeps its top five bits. For 200 that is 200 >> 3 = 25, which is read
            // back from bits 19–23 for red, 11–15 for green and 3–7 for blue. The top byte must
            // stay 0.
            int rgb = scene.resolveColour(PackUtil.packCoords(c[2], c[0], 29319, c[1]), (byte) -26);
            assertEquals(0, rgb >>> 24);
            for (int i = 0; i < 3; i++) assertEquals(c[i] >> 3, rgb >> 19 - 8 * i & 31, "channel " + i + " of " + rgb);
        }
    }

    @Test
    void modeLists() {
        DebugUtil[] modes = HashLookup.allModes(-32);
        Texture[] providers = ChainedException.defaultProviders(1);
        assertEquals(6, modes.length);
        assertEquals(3, providers.length);
        for (int i = 0; i < modes.length; i++) {
            assertEquals(i, modes[i].slot);
            // allModes returns the same instances on every call.
            assertSame(modes[i], HashLookup.allModes(-32)[i]);
            assertEquals(i == 1 || i == 2 || i == 3 || i == 5, PackUtil.isOneOf(44, modes[i]), "slot " + i);
        }
        for (int i = 0; i < providers.length; i++) assertEquals(i, providers[i].code);
        // A new DebugUtil made with 1 is refused, even though the shared instance in slot 1 is
        // accepted.
        assertFalse(PackUtil.isOneOf(44, new DebugUtil("WTRC", 1)));
    }
}
