final class Texture {

    /**
     * Replaces every occurrence of target. The search resumes just past each inserted replacement,
     * so a replacement that contains target is not scanned again. "aXbX" with "X" replaced by "YY"
     * gives "aYYbYY".
     */
    static final String replaceAll(String text, String target, String replacement, byte dummy) {
        boolean controlFlag = client.controlFlag;
        try {
            replaceCount++;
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

    static final int mixValues(int value, boolean enabled, int high, int low) {
        try {
            mixCount++;
            if (!enabled) {
                cache = null;
            }
            // Java uses only the low five bits of a shift count, so these shift by 8 and 16. Value
            // 1, low 2 and high 3 give 1 + 512 + 196608 = 197121. An oversized low spills into the
            // high part because nothing masks it.
            return value + (low << -534947032) + (high << 1022074320);
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("ma.B(").append(value).append(',').append(enabled).append(',').append(high).append(',').append(low).append(')').toString());
        }
    }

    public final String toString() {
        try {
            stringCount++;
            // Texture has no string form, so any conversion fails with a wrapped
            // IllegalStateException.
            throw new IllegalStateException();
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("ma.toString(").append(')').toString());
        }
    }

    /**
     * Fills count pixels of dest from destPos with texels and draws nothing when count is zero or
     * negative. Coordinates are recomputed by division at every 16-pixel boundary and stepped
     * linearly in between.
     */
    static final void drawScanline(int shift, int destPos, int texCoord, int[] dest, int uFrac, int vStart, int dudx, int texStep, int length, int srcU, int lengthStep, int[] texture, int count, int uEnd, int vEnd) {
        boolean controlFlag = client.controlFlag;
        try {
            drawCount++;
            if (~count >= -1) return;
            int vInc = 0;
            int uInc = 0;
            int shiftOut = shift;

            if (~length != -1) {
                // Shift counts act modulo 32, so both quotients are shifted left by 7.
                srcU = uEnd / length << -248631065;
                uFrac = vStart / length << 1248443335;
            }

            uEnd += dudx;
            length += lengthStep;

            clamp: {
                if (uFrac < 0) {
                    uFrac = 0;
                    if (!controlFlag) {
                        break clamp;
                    }
                }
                if (uFrac > 16256) {
                    uFrac = 16256;
                }
            }

            vStart += vEnd;
            if (length != 0) {
                uInc = uEnd / length << 1658868199;
                vInc = vStart / length << -1733246585;
            }

            // vInc is clamped the same way, to 0..16256. The ~ tests mean vInc >= 0 and vInc >
            // 16256.
            if (~vInc <= -1) {
                if (~vInc < -16257) {
                    vInc = 16256;
                    if (controlFlag) {
                        vInc = 0;
                    }
                }
            } else {
                vInc = 0;
            }

            // Both shifts are by 4, so each per-pixel step is one sixteenth of the change across a
            // block.
            int fracStep = vInc + -uFrac >> 881183300;
            int uStep = uInc - srcU >> 549570276;
            // pixels are drawn in blocks of 16, the remainder afterwards
            int rows = count >> 1411203780;
            int nextU;
            int row;

            if (controlFlag) { row = 0; } else { row = 1; }

            while (true) {
                if (row != 0) {
                    if (~rows >= -1) break;
                    row = 0;
                } else {
                    // The shift of 23 takes the top bits of texCoord as a right shift for every
                    // texel. It is refreshed after every four pixels, as texCoord advances by
                    // texStep.
                    nextU = texCoord >> -458381673;
                    // Bits 21 and 22 of texCoord ride in uFrac. After the >> 7 they add a multiple
                    // of 16384 to the texture index.
                    uFrac += texCoord & 0x600000;
                    // The mask keeps bits 7–13 of srcU, and uFrac >> 7 supplies the low part of
                    // the index.
                    dest[destPos++] = texture[CacheFile.bitAnd(16256, srcU) + (uFrac >> 742987111)] >>> nextU;
                    texCoord += texStep;
                    srcU += uStep;
                    uFrac += fracStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(16256, srcU) + (uFrac >> 302335815)] >>> nextU;
                    uFrac += fracStep;
                    srcU += uStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(16256, srcU) - -(uFrac >> -2067078617)] >>> nextU;
                    srcU += uStep;
                    uFrac += fracStep;
                    dest[destPos++] = texture[(uFrac >> -919052665) + CacheFile.bitAnd(16256, srcU)] >>> nextU;
                    srcU += uStep;
                    int uSum = uFrac + fracStep;
                    nextU = texCoord >> 777889783;
                    // Only the low 14 bits of the running uFrac survive, so the texCoord bits are
                    // replaced rather than accumulated.
                    uFrac = (uSum & 0x3fff) - -(0x600000 & texCoord);
                    dest[destPos++] = texture[(uFrac >> -1146174713) + CacheFile.bitAnd(16256, srcU)] >>> nextU;
                    texCoord += texStep;
                    uFrac += fracStep;
                    srcU += uStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(srcU, 16256) - -(uFrac >> -91784441)] >>> nextU;
                    uFrac += fracStep;
                    srcU += uStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(16256, srcU) - -(uFrac >> 1500046087)] >>> nextU;
                    srcU += uStep;
                    uFrac += fracStep;
                    dest[destPos++] = texture[(uFrac >> -1702361049) + CacheFile.bitAnd(srcU, 16256)] >>> nextU;
                    int uNext2 = uFrac + fracStep;
                    srcU += uStep;
                    nextU = texCoord >> -512431593;
                    uFrac = (0x3fff & uNext2) + (0x600000 & texCoord);
                    texCoord += texStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(srcU, 16256) + (uFrac >> -1906607705)] >>> nextU;
                    uFrac += fracStep;
                    srcU += uStep;
                    dest[destPos++] = texture[(uFrac >> 1317816519) + CacheFile.bitAnd(srcU, 16256)] >>> nextU;
                    srcU += uStep;
                    uFrac += fracStep;
                    dest[destPos++] = texture[(uFrac >> 741249127) + CacheFile.bitAnd(srcU, 16256)] >>> nextU;
                    uFrac += fracStep;
                    srcU += uStep;
                    dest[destPos++] = texture[(uFrac >> -1372285433) + CacheFile.bitAnd(srcU, 16256)] >>> nextU;
                    srcU += uStep;
                    uFrac = (texCoord & 0x600000) + (uFrac + fracStep & 0x3fff);
                    shiftOut = texCoord >> 823789495;
                    texCoord += texStep;
                    dest[destPos++] = texture[(uFrac >> 117045575) + CacheFile.bitAnd(16256, srcU)] >>> shiftOut;
                    srcU += uStep;
                    uFrac += fracStep;
                    dest[destPos++] = texture[CacheFile.bitAnd(srcU, 16256) + (uFrac >> 986223879)] >>> shiftOut;
                    uFrac += fracStep;
                    srcU += uStep;
                    dest[destPos++] = texture[(uFrac >> -385313465) + CacheFile.bitAnd(srcU, 16256)] >>> shiftOut;
                    srcU += uStep;
                    uFrac += fracStep;
                    dest[destPos++] = texture[(uFrac >> -1878255065) + CacheFile.bitAnd(srcU, 16256)] >>> shiftOut;
                    // The next block starts at the freshly divided values, not at the stepped
                    // ones, so rounding error does not build up.
                    srcU = uInc;
                    length += lengthStep;
                    uEnd += dudx;
                    vStart += vEnd;
                    uFrac = vInc;

                    if (~length != -1) {
                        uInc = uEnd / length << 563862375;
                        vInc = vStart / length << 1391216711;
                    }

                    if (~vInc <= -1) {
                        if (~vInc < -16257) {
                            vInc = 16256;
                            if (controlFlag) {
                                vInc = 0;
                            }
                        }
                    } else {
                        vInc = 0;
                    }

                    fracStep = vInc + -uFrac >> 1325132804;
                    uStep = -srcU + uInc >> -888065916;
                    rows--;
                    row = 1;
                }
            }

            // The remaining count & 15 pixels are drawn one at a time. With count 37 that is two
            // blocks, then 5 single pixels.
            int col = 0;
            if (controlFlag) {
                row = 0;
            } else {
                row = 1;
            }

            while (true) {
                if (row != 0) {
                    // Reads as col >= (count & 15).
                    if (~col <= ~(0xf & count)) return;
                    row = 0;
                } else {
                    if ((3 & col) == 0) {
                        shiftOut = texCoord >> 1502755735;
                        uFrac = (uFrac & 0x3fff) + (0x600000 & texCoord);
                        texCoord += texStep;
                    }

                    dest[destPos++] = texture[(uFrac >> -147361913) + CacheFile.bitAnd(srcU, 16256)] >>> shiftOut;
                    uFrac += fracStep;
                    srcU += uStep;
                    col++;
                    row = 1;
                }
            }
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("ma.A(").append(shift).append(',').append(destPos).append(',').append(texCoord).append(',').append(dest != null ? "{...}" : "null").append(',').append(uFrac).append(',').append(vStart).append(',').append(dudx).append(',').append(texStep).append(',').append(length).append(',').append(srcU).append(',').append(lengthStep).append(',').append(texture != null ? "{...}" : "null").append(',').append(count).append(',').append(uEnd).append(',').append(vEnd).append(')').toString());
        }
    }

    /**
     * name is used only in the error text and is never stored.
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
