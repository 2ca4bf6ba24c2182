import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;
import java.util.function.ObjIntConsumer;
import org.junit.jupiter.api.Test;

/**
 * Each span is drawn along row R of texture table 1 from column C, one column a pixel, with a
 * shade that shifts every texel right by 1: 21 pixels are one 16-pixel block and a tail of 5.
 * The background differs at every pixel, so a blend that reads the wrong pixel shows.
 */
class SpanTest {
    static final int B = 0x808080, OFF = 5, R = 3, C = 2, N = 21;
    static final int[] TEX = new int[2 * 16384];
    static {
        for (int i = 0; i < TEX.length; i++) TEX[i] = i % 7 == 0 ? 1 : 2 * i + 2;
    }

    /** The background at pixel i; halving it gives 0x404040 + i. */
    static int bg(int i) {
        return B + 2 * i;
    }

    /** Draws an empty span, then one of n pixels, each over the background, checking every pixel. */
    static void span(int n, IntUnaryOperator want, ObjIntConsumer<int[]> draw) {
        for (int count : new int[] { 0, n }) {
            int[] d = new int[48];
            Arrays.setAll(d, SpanTest::bg);
            draw.accept(d, count);
            for (int i = 0; i < d.length; i++) {
                int k = i - OFF;
                assertEquals(k >= 0 && k < count ? want.applyAsInt(k) : bg(i), d[i], "pixel " + k + " of " + count);
            }
        }
    }

    static IntUnaryOperator texels(int width, boolean skipZero, boolean blend) {
        return k -> {
            int t = TEX[width * width + R * width + C + k] >>> 1;
            return skipZero && t == 0 ? bg(OFF + k) : t + (blend ? bg(OFF + k) >> 1 : 0);
        };
    }

    @Test
    void pixelRendererSpans() {
        span(N, texels(64, true, false), (d, n) -> PixelRenderer.drawTexturedSpan(0, TEX, 0x140000, 0, R, OFF, 9654, 1,
                16, 0, 0, d, 0, 0, C, n));
        span(N, texels(128, true, false), (d, n) -> PixelRenderer.drawTexturedSpan128(d, 0, (byte) -94, 16, 0xa00000, 0,
                0, 0, OFF, 0, TEX, R, C, 1, n, 0));
    }

    @Test
    void blendedSpanAddsHalfTheBackground() {
        span(N, texels(128, false, true), (d, n) -> BufferedSocketStream.drawTexturedSpan(16, OFF, 6291456, 0, 1, 0,
                0, C, 0xa00000, R, TEX, d, n, 0, 0));
    }

    @Test
    void textureScanline() {
        span(N, texels(128, false, false), (d, n) -> Texture.drawScanline(0, OFF, 0xa00000, d, 0, C, 0, 0, 1, 0, 0, TEX, n,
                R, 16));
    }

    @Test
    void cipherStateSpans() {
        span(N, texels(64, false, false), (d, n) -> CipherState.resampleInterpolated(n, R, 0, TEX, 1, 0, 0x140000, 16, C, 0,
                65452, 0, OFF, 0, d));
        // a palette entry every 4 pixels, from bits 8-15 of the position
        span(N, k -> TEX[3 + k / 4], (d, n) -> CipherState.copyRepeated(TEX, 0x40, -n, 0, d, 0x300, OFF, (byte) -87));
    }

    @Test
    void fillRowPairs() {
        span(19, k -> TEX[3 + k / 2], (d, n) -> ChainedException.fillRowPairs(0x80, OFF, (byte) -78, d, -n, TEX, 0, 0x300));
    }

    @Test
    void fillSpanBlendsAPaletteEntryEvery4Pixels() {
        span(29, k -> TEX[3 + k / 4] + (bg(OFF + k) >> 1), (d, n) -> StringDecoder.fillSpan(OFF, 0, 1572404001, 0x300, -n, 0x40, d, TEX));
    }
}
