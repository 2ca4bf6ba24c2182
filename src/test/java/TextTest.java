/*
 * Checks the text helpers against results worked out by hand: filterText's name cleanup,
 * hashName's base-37 value, cp1252 reading and writing of bytes 128–159, zero-framed strings in
 * PacketBuffer, replaceAll, mixValues, and HashLookup.lookup on a small hand-built table.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TextTest {

    static String filter(String s) {
        return NodeList.filterText(s, 28117);
    }

    @Test
    void filterTextTrimsKeepsAllowedAndConverts() {
        // Leading spaces are trimmed and letters lower-cased. '-' and é become '_' and e, and the
        // trailing no-break space is dropped.
        assertEquals("ab_cd_e", filter("  Ab_Cd-\u00e9\u00a0"));
        // Brackets and '#' are kept, while '!' and the tab are dropped. Ç, ñ and Ÿ map to their
        // base letters.
        assertEquals("[x]#cny", filter("[X]#!\u00c7\u00f1\u0178\t"));
        // Leading '_' and trailing '-' are trimmed, and all 12 remaining characters are kept.
        assertEquals("abcdefghijkl", filter("__abcdefghijkl--"));
        assertNull(filter("abcdefghijk!!"), "13 before the invalid ones are dropped");
        assertNull(filter("!?"));
        assertNull(filter(" _ "));
    }

    @Test
    void hashNameIsBase37OfTheCleanedName() {
        // Letters count 1–26 and '-' counts 0. '1' counts 28 and '9' counts 36, so digit d counts
        // 27 + d.
        assertEquals(((1 * 37 + 2) * 37 + 0) * 37 + 28, PixelRenderer.hashName((byte) -70, "Ab-1"));
        assertEquals(26 * 37 + 26, PixelRenderer.hashName((byte) -70, "  zZ! "));
        long twelve = 0;
        for (int i = 0; i < 12; i++) twelve = twelve * 37 + 36;
        // Thirteen nines hash the same as twelve, so only the first 12 characters count.
        assertEquals(twelve, PixelRenderer.hashName((byte) -70, "9999999999999"));
        assertEquals(0, PixelRenderer.hashName((byte) -70, "--"));
    }

    @Test
    void bytes128To159AreCp1252BothWays() {
        byte[] raw = new byte[32];
        for (int i = 0; i < 32; i++) raw[i] = (byte) (128 + i);
        // Java's windows-1252 decoder returns U+FFFD for bytes it leaves undefined. These are
        // turned into '?' to match readString.
        String text = new String(raw, Charset.forName("windows-1252")).replace('\ufffd', '?');
        assertEquals(text, GameFrame.readString(0, 8763, 32, raw));
        byte[] out = new byte[34];
        // Characters from index 1 on are written starting at out[2], skipping the leading "x". The
        // call returns the number of bytes written.
        assertEquals(32, HuffmanCodec.writeString(out, (byte) -94, 33, 2, 1, "x" + text));
        for (int i = 0; i < 32; i++) assertEquals(text.charAt(i) == '?' ? 63 : raw[i], out[i + 2], "byte " + (128 + i));
        // Four bytes are read from offset 1, and the zero byte among them adds no character.
        assertEquals("Hi\u00e9", GameFrame.readString(1, 8763, 4, new byte[] { 9, 'H', 0, 'i', (byte) 0xe9 }));
        HuffmanCodec.writeString(out, (byte) -94, 3, 0, 0, "\u0100\u00ff\u0081");
        // Characters with no cp1252 byte become '?' (63). ÿ is written as 0xff, which is -1 as a
        // Java byte.
        assertArrayEquals(new byte[] { 63, -1, 63 }, Arrays.copyOf(out, 3));
    }

    @Test
    void taggedStringRoundTrip() {
        PacketBuffer p = new PacketBuffer(32);
        p.writeTaggedString(0, "H\u00e9\u20ac x");
        p.writeTaggedString(0, "");
        // Each string gets a leading 0 and a trailing 0. € is written as 0x80 and é as 0xe9. The
        // empty string therefore takes just two zero bytes, at indexes 7 and 8.
        assertArrayEquals(new byte[] { 0, 'H', (byte) 0xe9, (byte) 0x80, ' ', 'x', 0, 0, 0, 0 }, Arrays.copyOf(p.data, 10));
        int end = p.position;
        p.position = 0;
        assertEquals("H\u00e9\u20ac x", p.readCString(8));
        assertEquals("", p.readCString(8));
        assertEquals(end, p.position);
        p.position = 1;
        // Starting one byte in, where the leading zero is not found, the read throws.
        assertThrows(ChainedException.class, () -> p.readCString(8));
    }

    @Test
    void replaceAllAndMixValues() {
        // Inserted text is not searched again, so "X" → "XX" does not repeat.
        assertEquals("aXXbXX", Texture.replaceAll("aXbX", "X", "XX", (byte) -77));
        assertEquals("a%3a%3a", Texture.replaceAll("a::", ":", "%3a", (byte) -77));
        assertEquals("none", Texture.replaceAll("none", ":", "%3a", (byte) -77));
        // The parts are added, not ORed: 1 << 16 plus 0x100 << 8 gives 0x10000 + 0x10000 =
        // 0x20000.
        assertEquals(0x123405, Texture.mixValues(5, true, 0x12, 0x34));
        assertEquals(0x20000, Texture.mixValues(0, true, 1, 0x100));
    }

    @Test
    void lookupFindsTheUpperCasedHash() {
        byte[] data = new byte[20];
        data[1] = 2;
        // "A" hashes to 33 and "AB" to 33 * 61 + 34 = 2047
        byte[] e0 = { 0, 0, 0, 33, 0x12, 0x34, 0x56 }, e1 = { 0, 0, 7, (byte) 0xff, 0, 0, 9 };
        // The entries start at offsets 2 and 12. Each has a 4-byte big-endian hash followed by a
        // 3-byte value, and data[1] gives the entry count.
        System.arraycopy(e0, 0, data, 2, 7);
        System.arraycopy(e1, 0, data, 12, 7);
        assertEquals(0x123456, HashLookup.lookup(data, "a", 65536));
        assertEquals(9, HashLookup.lookup(data, "Ab", 65536));
        assertEquals(0, HashLookup.lookup(data, "abc", 65536));
    }
}
