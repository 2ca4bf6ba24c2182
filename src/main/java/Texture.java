/**
 * Holds static pixel and string helpers plus a per-instance code. replaceAll substitutes every
 * occurrence of a string, and mixValues adds two values shifted 8 and 16 bits up. drawScanline
 * fills one row of int pixels from a texture of 128-texel rows, dividing out the
 * perspective-correct position every 16 pixels and shading each texel by a right shift taken from
 * shade. Some helpers clear the shared tables or cache arrays as a side effect of their flag
 * arguments.
 */
final class Texture {

    /**
     * Rewrites text left to right and resumes each search just after the inserted replacement, so
     * that replacement is never searched again: "a-b-c" with "-" → "--" becomes "a--b--c".
     * Failures are rethrown as they are, unwrapped.
     */
    static final String replaceAll(String text, String target, String replacement, byte dummy) {
        boolean controlFlag = client.controlFlag;
        try {
            replaceCount++;
            // Any dummy above -46 discards Texture.tables as a side effect.
            if (dummy > -46) { tables = null; }
            int indexOf = text.indexOf(target);
            int phase;
            if (controlFlag) { phase = 0; } else { phase = 1; }

            while (true) {
                if (phase != 0) {
                    if (indexOf == -1) { return text; }
                    phase = 0;
                } else {
                    text = new StringBuffer(String.valueOf(text.substring(0, indexOf))).append(replacement).append(text.substring(indexOf + target.length())).toString();
                    indexOf = text.indexOf(target, indexOf - -replacement.length());
                    phase = 1;
                }
            }
        } catch (RuntimeException err) {
            throw err;
        }
    }

    /**
     * Shift counts are taken mod 32, so this is value + (low << 8) + (high << 16): value 3, low 2,
     * high 1 give 3 + 512 + 65536 = 66051. Fields are added, not masked, so a value over 255
     * carries into the next one.
     */
    static final int mixValues(int value, boolean enabled, int high, int low) {
        try {
            mixCount++;
            if (!enabled) {
                // Passing enabled false drops the shared cache array.
                cache = null;
            }
            return value + (low << -534947032) + (high << 1022074320);
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("ma.B(").append(value).append(',').append(enabled).append(',').append(high).append(',').append(low).append(')').toString());
        }
    }

    /**
     * Always fails: the IllegalStateException is caught by its own handler and rethrown through
     * Errors.wrapError.
     */
    public final String toString() {
        try {
            stringCount++;
            throw new IllegalStateException();
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("ma.toString(").append(')').toString());
        }
    }

    /**
     * Fills length pixels of dest from destPos with texels and draws nothing when length is zero or
     * negative. Coordinates are recomputed by division at every 16-pixel boundary and stepped
     * linearly in between.
     */
    static final void drawScanline(int shift, int destPos, int shade, int[] dest, int u, int uNumerator, int vNumeratorStep, int shadeStep, int depth, int v, int depthStep, int[] texture, int length, int vNumerator, int uNumeratorStep) {
        boolean controlFlag = client.controlFlag;
        try {
            drawCount++;
            if (~length >= -1) return;
            int nextU = 0;
            int nextV = 0;
            int shiftOut = shift;

            // ~depth != -1 means depth != 0, so with zero depth no division happens and the
            // caller's u and v stand. Both shifts are by 7, which leaves 7 fraction bits below the
            // texel column.
            if (~depth != -1) {
                v = vNumerator / depth << -248631065;
                u = uNumerator / depth << 1248443335;
            }

            // The numerators and depth advance one step before the next endpoint is divided out,
            // so each step spans one 16-pixel block.
            vNumerator += vNumeratorStep;
            depth += depthStep;

            clamp: {
                // u is clamped to 0..16256, which >> 7 maps to texel columns 0..127. v is not
                // clamped; it is only masked at each read.
                if (u < 0) {
                    u = 0;
                    if (!controlFlag) {
                        break clamp;
                    }
                }
                if (u > 16256) {
                    u = 16256;
                }
            }

            uNumerator += uNumeratorStep;
            if (depth != 0) {
                nextV = vNumerator / depth << 1658868199;
                nextU = uNumerator / depth << -1733246585;
            }

            // nextU is clamped the same way, to 0..16256. The ~ tests mean nextU >= 0 and nextU >
            // 16256.
            if (~nextU <= -1) {
                if (~nextU < -16257) {
                    nextU = 16256;
                    if (controlFlag) {
                        nextU = 0;
                    }
                }
            } else {
                nextU = 0;
            }

            // Both shifts are by 4, which splits the span to the next endpoint into 16 equal
            // steps: u 0 and nextU 1600 give uStep 100.
            int uStep = nextU + -u >> 881183300;
            int vStep = nextV - v >> 549570276;
            // pixels are drawn in blocks of 16, the remainder afterwards
            int blocks = length >> 1411203780;
            int shadeShift;
            int row;

            if (controlFlag) { row = 0; } else { row = 1; }

            while (true) {
                if (row != 0) {
                    if (~blocks >= -1) break;
                    row = 0;
                } else {
                    // The shift of 23 takes the top bits of shade as a right shift for every
                    // texel. It is refreshed after every four pixels, as shade advances by
                    // shadeStep.
                    shadeShift = shade >> -458381673;
                    // Bits 21 and 22 of shade ride in u. After the >> 7 they add a multiple
                    // of 16384 to the texture index.
                    u += shade & 0x600000;
                    // The mask keeps bits 7–13 of v, and u >> 7 supplies the low part of
                    // the index.
                    dest[destPos++] = texture[CacheFile.bitAnd(16256, v) + (u >> 742987111)] >>> shadeShift;
                    shade += shadeStep;
                    v += vStep;
                    u += uStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(16256, v) + (u >> 302335815)] >>> shadeShift;
                    u += uStep;
                    v += vStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(16256, v) - -(u >> -2067078617)] >>> shadeShift;
                    v += vStep;
                    u += uStep;
                    dest[destPos++] = texture[(u >> -919052665) + CacheFile.bitAnd(16256, v)] >>> shadeShift;
                    v += vStep;
                    int uSum = u + uStep;
                    shadeShift = shade >> 777889783;
                    // Only the low 14 bits of the running u survive, so the shade bits are
                    // replaced rather than accumulated.
                    u = (uSum & 0x3fff) - -(0x600000 & shade);
                    dest[destPos++] = texture[(u >> -1146174713) + CacheFile.bitAnd(16256, v)] >>> shadeShift;
                    shade += shadeStep;
                    u += uStep;
                    v += vStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(v, 16256) - -(u >> -91784441)] >>> shadeShift;
                    u += uStep;
                    v += vStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(16256, v) - -(u >> 1500046087)] >>> shadeShift;
                    v += vStep;
                    u += uStep;
                    dest[destPos++] = texture[(u >> -1702361049) + CacheFile.bitAnd(v, 16256)] >>> shadeShift;
                    int uNext2 = u + uStep;
                    v += vStep;
                    shadeShift = shade >> -512431593;
                    u = (0x3fff & uNext2) + (0x600000 & shade);
                    shade += shadeStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(v, 16256) + (u >> -1906607705)] >>> shadeShift;
                    u += uStep;
                    v += vStep;
                    dest[destPos++] = texture[(u >> 1317816519) + CacheFile.bitAnd(v, 16256)] >>> shadeShift;
                    v += vStep;
                    u += uStep;
                    dest[destPos++] = texture[(u >> 741249127) + CacheFile.bitAnd(v, 16256)] >>> shadeShift;
                    u += uStep;
                    v += vStep;
                    dest[destPos++] = texture[(u >> -1372285433) + CacheFile.bitAnd(v, 16256)] >>> shadeShift;
                    v += vStep;
                    u = (shade & 0x600000) + (u + uStep & 0x3fff);
                    shiftOut = shade >> 823789495;
                    shade += shadeStep;
                    dest[destPos++] = texture[(u >> 117045575) + CacheFile.bitAnd(16256, v)] >>> shiftOut;
                    v += vStep;
                    u += uStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(v, 16256) + (u >> 986223879)] >>> shiftOut;
                    u += uStep;
                    v += vStep;
                    dest[destPos++] = texture[(u >> -385313465) + CacheFile.bitAnd(v, 16256)] >>> shiftOut;
                    v += vStep;
                    u += uStep;
                    dest[destPos++] = texture[(u >> -1878255065) + CacheFile.bitAnd(v, 16256)] >>> shiftOut;
                    // The block ends on the exactly divided endpoint, not on the sum of 16 rounded
                    // steps, so rounding error does not build up across blocks. u loses its shade
                    // bits here and regains them at the next block start.
                    v = nextV;
                    depth += depthStep;
                    vNumerator += vNumeratorStep;
                    uNumerator += uNumeratorStep;
                    u = nextU;

                    // With depth at zero, the previous nextU and nextV are reused. The endpoint is
                    // prepared even after the last block, so the remainder pixels step along that
                    // segment with the same uStep and vStep.
                    if (~depth != -1) {
                        nextV = vNumerator / depth << 563862375;
                        nextU = uNumerator / depth << 1391216711;
                    }

                    if (~nextU <= -1) {
                        if (~nextU < -16257) {
                            nextU = 16256;
                            if (controlFlag) {
                                nextU = 0;
                            }
                        }
                    } else {
                        nextU = 0;
                    }

                    uStep = nextU + -u >> 1325132804;
                    vStep = -v + nextV >> -888065916;
                    blocks--;
                    row = 1;
                }
            }

            // The remaining length & 15 pixels are drawn one at a time. With length 37 that is two
            // blocks, then 5 single pixels.
            int col = 0;
            if (controlFlag) {
                row = 0;
            } else {
                row = 1;
            }

            while (true) {
                if (row != 0) {
                    // Reads as col >= (length & 15).
                    if (~col <= ~(0xf & length)) return;
                    row = 0;
                } else {
                    // As in the blocks, shade advances and the texel shift is reloaded every
                    // fourth pixel, at col 0, 4, 8 and 12, and u's shade bits are replaced each
                    // time.
                    if ((3 & col) == 0) {
                        shiftOut = shade >> 1502755735;
                        u = (u & 0x3fff) + (0x600000 & shade);
                        shade += shadeStep;
                    }

                    dest[destPos++] = texture[(u >> -147361913) + CacheFile.bitAnd(v, 16256)] >>> shiftOut;
                    u += uStep;
                    v += vStep;
                    col++;
                    row = 1;
                }
            }
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("ma.A(").append(shift).append(',').append(destPos).append(',').append(shade).append(',').append(dest != null ? "{...}" : "null").append(',').append(u).append(',').append(uNumerator).append(',').append(vNumeratorStep).append(',').append(shadeStep).append(',').append(depth).append(',').append(v).append(',').append(depthStep).append(',').append(texture != null ? "{...}" : "null").append(',').append(length).append(',').append(vNumerator).append(',').append(uNumeratorStep).append(')').toString());
        }
    }

    /**
     * Only code is kept; name appears only in the failure trace.
     */
    Texture(String name, int code) {
        try {
            this.code = code;
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("ma.<init>(").append(name != null ? "{...}" : "null").append(',').append(code).append(')').toString());
        }
    }
    static int[] palette;
    static int state = 0;
    int code;
    static int[][] tables;
    static int drawCount;
    static int replaceCount;
    static int mixCount;
    static int stringCount;
    static byte[][] buffers = new byte[50][];
    static byte[][] cache = new byte[12][];
}
