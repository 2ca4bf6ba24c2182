/**
 * Renders one horizontal run of textured pixels into an int array, and also reads big-endian ints
 * and encodes names as base-37 numbers. Both span drawers divide uNumerator and vNumerator by
 * depth only once per 16-pixel block to get the block's end coordinates, then step u and v
 * linearly across it. The shade argument carries two things: its top bits set how far each texel
 * is shifted right, and two other bits are folded into u to choose one of four texture sections,
 * both refreshed every four pixels. Each method bumps a static counter and rethrows any
 * RuntimeException through Errors.wrapError.
 */
final class PixelRenderer {
   int rowStepA;
   int cursorOffset;
   static int[] scratchBuffer;
   int rowStepB;
   int rowPhase;
   static int renderCount;
   static int parseCount;
   static int drawCount;
   static String[] labels;
   static int readCount;
   static int entryCount = 0;
   static int chunkPoolCount = 0;

   // Draws a perspective-corrected, shaded span from a 64x64 texture, skipping transparent texels.
   static final void drawTexturedSpan(int texel, int[] texture, int shade, int u, int vNumerator, int destOffset, int check, int depth, int uNumeratorStep, int vNumeratorStep, int shadeStep, int[] dest, int v, int depthStep, int uNumerator, int length) {
      boolean altFlow = client.flowFlag;

      try {
         ++renderCount;
         // Zero or negative length returns before any array is read.
         if(length <= 0) {
            return;
         }

         int nextU = 0;
         int nextV = 0;
         // shade advances once per four pixels, so its per-pixel step is multiplied by 4.
         shadeStep <<= 2;
         if(depth != 0) {
            // Java uses only the low five bits of an int shift count, so this and each large shift
            // below reduce to 6 for coordinates, 4 for steps and 20 for shade. u and v therefore
            // carry 6 fraction bits: uNumerator 3200 over depth 100 gives 32 << 6 = 2048, which is
            // column 32.
            nextU = uNumerator / depth << 1409154374;
            nextV = vNumerator / depth << -509973594;
         }

         // u is clamped to columns 0 to 63 (4032 is 63 << 6). v is not clamped, since the 0xfc0
         // mask wraps rows modulo 64. A quotient of 70 gives 4480, which is clamped to 4032.
         if(nextU < 0) {
            nextU = 0;
         } else if(nextU > 4032) {
            nextU = 4032;
            if(altFlow) {
               nextU = 0;
            }
         }

         // Any check other than 9654 clears labels.
         if(check != 9654) {
            labels = null;
         }

         int remaining = length;
         boolean skipCheck = altFlow;
         while(skipCheck || remaining > 0) {
            skipCheck = false;
            v = nextV;
            u = nextU;
            // The numerators and depth advance by one block, so nextU and nextV become this
            // block's end coordinates while u and v hold its start.
            uNumerator += uNumeratorStep;
            depth += depthStep;
            vNumerator += vNumeratorStep;
            // With depth zero, the previous end coordinates are kept.
            if(depth != 0) {
               nextU = uNumerator / depth << -1267114426;
               nextV = vNumerator / depth << 1357630278;
            }

            if(nextU < 0) {
               nextU = 0;
            } else if(nextU > 4032) {
               nextU = 4032;
            }

            // Each per-pixel step is a sixteenth of the block's change, also for a shorter final
            // block, whose pixels then cover only part of that change.
            int vStep = nextV - v >> 1872845092;
            int uStep = nextU + -u >> 859295780;
            // shade >> 20 is the right shift for each texel. Bits 18 and 19 of shade, added to u,
            // reach bits 12 and 13 after u >> 6 and so select one of four 4096-entry sections.
            int shadeShift = shade >> 1578432724;
            u += shade & 0xc0000;
            shade += shadeStep;
            span: {
               // Fewer than 16 pixels left: draw them one by one
               if(remaining < 16) {
                  // x = 3, 7 and 11 trigger the shade refresh, the same points as in the unrolled
                  // path.
                  int x = 0;
                  boolean skipCount = altFlow;
                  while(skipCount || x < remaining) {
                     skipCount = false;
                     // The index is section * 4096 + row * 64 + column. A texel that is zero after
                     // the shift is not written, so such pixels keep their old dest value.
                     if((texel = texture[(u >> 2070342118) + (0xfc0 & v)] >>> shadeShift) != 0) {
                        dest[destOffset] = texel;
                     }

                     u += uStep;
                     v += vStep;
                     ++destOffset;
                     if((3 & x) == 3) {
                        shadeShift = shade >> -2110321260;
                        // u & 0xfff keeps column and fraction and drops the previous section bits
                        // before the current ones are added.
                        u = (0xc0000 & shade) + (u & 0xfff);
                        shade += shadeStep;
                     }

                     ++x;
                  }

                  // Without altFlow the tail ends the block; the unrolled path below handles full
                  // blocks.
                  if(!altFlow) {
                     break span;
                  }
               }

               // 16 pixels, with the shade updated every 4 pixels
               if((texel = texture[(u >> 6277670) + (0xfc0 & v)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               ++destOffset;
               v += vStep;
               u += uStep;
               if((texel = texture[(0xfc0 & v) - -(u >> -256961434)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               ++destOffset;
               v += vStep;
               u += uStep;
               if((texel = texture[(u >> -1153112602) + (v & 0xfc0)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               v += vStep;
               ++destOffset;
               u += uStep;
               if((texel = texture[(u >> 1620943526) + (0xfc0 & v)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               // Before pixel 4, and likewise before pixels 8 and 12, u is rebased on the current
               // shade's section and shadeShift is refreshed.
               int steppedU = u + uStep;
               v += vStep;
               ++destOffset;
               u = (0xfff & steppedU) - -(shade & 0xc0000);
               shadeShift = shade >> -1015710476;
               if((texel = texture[(v & 0xfc0) - -(u >> -2105271610)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               shade += shadeStep;
               ++destOffset;
               u += uStep;
               v += vStep;
               if((texel = texture[(u >> -1845390714) + (0xfc0 & v)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               v += vStep;
               u += uStep;
               ++destOffset;
               if((texel = texture[(u >> -1203257178) + (v & 0xfc0)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               u += uStep;
               ++destOffset;
               v += vStep;
               if((texel = texture[(v & 0xfc0) + (u >> -515325050)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               ++destOffset;
               steppedU = u + uStep;
               v += vStep;
               u = (0xfff & steppedU) + (shade & 0xc0000);
               shadeShift = shade >> 1083726612;
               shade += shadeStep;
               if((texel = texture[(u >> -985140890) + (0xfc0 & v)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               u += uStep;
               ++destOffset;
               v += vStep;
               if((texel = texture[(v & 0xfc0) - -(u >> 730083366)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               ++destOffset;
               v += vStep;
               u += uStep;
               if((texel = texture[(u >> 1859466310) + (v & 0xfc0)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               ++destOffset;
               u += uStep;
               v += vStep;
               if((texel = texture[(u >> -1269928794) + (v & 0xfc0)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               ++destOffset;
               steppedU = u + uStep;
               v += vStep;
               u = (shade & 0xc0000) + (steppedU & 0xfff);
               shadeShift = shade >> 1473811668;
               shade += shadeStep;
               if((texel = texture[(u >> 1695109158) + (0xfc0 & v)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               ++destOffset;
               u += uStep;
               v += vStep;
               if((texel = texture[(u >> -1792516698) + (0xfc0 & v)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               v += vStep;
               ++destOffset;
               u += uStep;
               if((texel = texture[(u >> 1912165574) + (0xfc0 & v)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               ++destOffset;
               v += vStep;
               u += uStep;
               if((texel = texture[(0xfc0 & v) + (u >> 679361734)] >>> shadeShift) != 0) {
                  dest[destOffset] = texel;
               }

               ++destOffset;
            }

            // The tail also subtracts 16, so remaining reaches zero or below and the loop ends.
            remaining -= 16;
         }

      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "o.B(" + texel + ',' + (texture != null?"{...}":"null") + ',' + shade + ',' + u + ',' + vNumerator + ',' + destOffset + ',' + check + ',' + depth + ',' + uNumeratorStep + ',' + vNumeratorStep + ',' + shadeStep + ',' + (dest != null?"{...}":"null") + ',' + v + ',' + depthStep + ',' + uNumerator + ',' + length + ')');
      }
   }

   // Draws a perspective-corrected, shaded span from a 128x128 texture, skipping transparent texels.
   static final void drawTexturedSpan128(int[] dest, int depthStep, byte check, int uNumeratorStep, int shade, int shadeStep, int v, int vNumeratorStep, int destOffset, int texel, int[] texture, int vNumerator, int uNumerator, int depth, int length, int u) {
      boolean altFlow = client.flowFlag;

      try {
         ++drawCount;
         if(length <= 0) {
            return;
         }

         int nextU = 0;
         int nextV = 0;
         // A check other than -94 makes a nested call with length -40, which only bumps drawCount
         // before returning at the length test.
         if(check != -94) {
            drawTexturedSpan128(null, -90, (byte)40, -62, -6, -77, -52, -61, -103, 115, null, -62, 34, -6, -40, -20);
         }

         if(depth != 0) {
            // Shifts here reduce to 7, 4 and 23, so u and v carry 7 fraction bits. v & 0x3f80
            // gives row * 128, with rows wrapping modulo 128.
            nextU = uNumerator / depth << 239110439;
            nextV = vNumerator / depth << -2043213433;
         }

         // Multiplied by 4 because shade advances once per four pixels.
         shadeStep <<= 2;
         // u is clamped to columns 0 to 127, 16256 being 127 << 7. A quotient of 200 gives 25600,
         // which is clamped to 16256.
         if(nextU < 0) {
            nextU = 0;
         } else if(nextU > 16256) {
            nextU = 16256;
         }

         int remaining = length;
         boolean skipCheck = altFlow;
         while(skipCheck || remaining > 0) {
            skipCheck = false;
            depth += depthStep;
            v = nextV;
            u = nextU;
            uNumerator += uNumeratorStep;
            vNumerator += vNumeratorStep;
            if(depth != 0) {
               nextV = vNumerator / depth << 1697856583;
               nextU = uNumerator / depth << 1167875431;
            }

            if(nextU < 0) {
               nextU = 0;
            } else if(nextU > 16256) {
               nextU = 16256;
            }

            // Each per-pixel step is a sixteenth of the block's change.
            int vStep = nextV + -v >> 1541743652;
            int uStep = nextU + -u >> -2012859900;
            // Bits 21 and 22 of shade reach bits 14 and 15 after u >> 7, choosing one of four
            // 16384-entry sections; shade >> 23 is the right shift for each texel.
            u += shade & 0x600000;
            int shadeShift = shade >> 2074801111;
            shade += shadeStep;
            span: {
               // 16 pixels, with the shade updated every 4 pixels
               if(remaining >= 16) {
                  // The index is section * 16384 + row * 128 + column; texels that are zero after
                  // the shift are skipped.
                  if((texel = texture[(0x3f80 & v) + (u >> 855287143)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  u += uStep;
                  v += vStep;
                  ++destOffset;
                  if((texel = texture[(u >> -157535225) + (v & 0x3f80)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  u += uStep;
                  v += vStep;
                  ++destOffset;
                  if((texel = texture[(0x3f80 & v) - -(u >> 129242375)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  ++destOffset;
                  u += uStep;
                  v += vStep;
                  if((texel = texture[(0x3f80 & v) - -(u >> 262286055)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  int steppedU = u + uStep;
                  ++destOffset;
                  v += vStep;
                  shadeShift = shade >> -977927113;
                  // u & 0x3fff keeps column and fraction and swaps in the current section; the
                  // same rebase precedes pixels 8 and 12.
                  u = (0x3fff & steppedU) + (shade & 0x600000);
                  shade += shadeStep;
                  if((texel = texture[(u >> -1167513529) + (v & 0x3f80)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  ++destOffset;
                  v += vStep;
                  u += uStep;
                  if((texel = texture[(u >> -194635225) + (0x3f80 & v)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  u += uStep;
                  v += vStep;
                  ++destOffset;
                  if((texel = texture[(u >> 1415347559) + (0x3f80 & v)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  u += uStep;
                  ++destOffset;
                  v += vStep;
                  if((texel = texture[(u >> 619423335) + (v & 0x3f80)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  ++destOffset;
                  steppedU = u + uStep;
                  v += vStep;
                  u = (0x3fff & steppedU) - -(0x600000 & shade);
                  shadeShift = shade >> -1431672937;
                  shade += shadeStep;
                  if((texel = texture[(0x3f80 & v) + (u >> -1758749945)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  u += uStep;
                  ++destOffset;
                  v += vStep;
                  if((texel = texture[(u >> -703776185) + (v & 0x3f80)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  ++destOffset;
                  v += vStep;
                  u += uStep;
                  if((texel = texture[(u >> -1219218553) + (0x3f80 & v)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  u += uStep;
                  ++destOffset;
                  v += vStep;
                  if((texel = texture[(u >> 1565058087) + (0x3f80 & v)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  ++destOffset;
                  steppedU = u + uStep;
                  v += vStep;
                  u = (shade & 0x600000) + (steppedU & 0x3fff);
                  shadeShift = shade >> 323176727;
                  shade += shadeStep;
                  if((texel = texture[(u >> -2120708441) + (v & 0x3f80)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  u += uStep;
                  v += vStep;
                  ++destOffset;
                  if((texel = texture[(v & 0x3f80) - -(u >> -1849566905)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  u += uStep;
                  ++destOffset;
                  v += vStep;
                  if((texel = texture[(0x3f80 & v) - -(u >> -1314275097)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  ++destOffset;
                  v += vStep;
                  u += uStep;
                  if((texel = texture[(v & 0x3f80) + (u >> -189861401)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  ++destOffset;
                  // Without altFlow, a full block skips the tail loop.
                  if(!altFlow) {
                     break span;
                  }
               }

               // Fewer than 16 pixels left: draw them one by one
               int x = 0;
               boolean skipCount = altFlow;
               while(skipCount || x < remaining) {
                  skipCount = false;
                  if((texel = texture[(0x3f80 & v) - -(u >> 2049852103)] >>> shadeShift) != 0) {
                     dest[destOffset] = texel;
                  }

                  v += vStep;
                  ++destOffset;
                  u += uStep;
                  // After pixels 3, 7 and 11 the shade is refreshed, matching the unrolled path.
                  if((3 & x) == 3) {
                     shadeShift = shade >> 1466492151;
                     u = (u & 0x3fff) + (0x600000 & shade);
                     shade += shadeStep;
                  }

                  ++x;
               }
            }

            // Every block subtracts 16, whether it is full or a tail.
            remaining -= 16;
         }

      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "o.A(" + (dest != null?"{...}":"null") + ',' + depthStep + ',' + check + ',' + uNumeratorStep + ',' + shade + ',' + shadeStep + ',' + v + ',' + vNumeratorStep + ',' + destOffset + ',' + texel + ',' + (texture != null?"{...}":"null") + ',' + vNumerator + ',' + uNumerator + ',' + depth + ',' + length + ',' + u + ')');
      }
   }

   /**
    * Any check of 113 or less sets entryCount to -89.
    */
   static final int readInt32(int check, byte[] data, int offset) {
      try {
         if(check <= 113) {
            entryCount = -89;
         }

         ++readCount;
         // Reads data[offset] to data[offset + 3] as a big-endian int, masking each byte to drop
         // sign extension. Bytes 01 02 03 04 give 0x01020304 = 16909060, and FF 00 00 00 gives
         // -16777216. An offset within three of the end throws ArrayIndexOutOfBoundsException,
         // which is wrapped.
         return (data[3 + offset] & 255) - -(data[offset] << 24 & -16777216) + (data[offset + 2] << 8 & '\uff00') + (data[offset + 1] << 16 & 16711680);
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "o.C(" + check + ',' + (data != null?"{...}":"null") + ',' + offset + ')');
      }
   }

   // Encodes a name as a base-37 number (letters and digits, at most 12 characters).
   static final long hashName(byte check, String name) {
      boolean altFlow = client.flowFlag;

      try {
         ++parseCount;
         String cleaned = "";
         int index = 0;
         boolean skipCheck = altFlow;

         while(skipCheck || index < name.length()) {
            skipCheck = false;
            char c = name.charAt(index);
            append: {
               // Without altFlow, lowercase letters pass through, uppercase letters become
               // lowercase (c + 32), digits pass through, and any other character becomes a space.
               if(c < 'a' || c > 'z') {
                  if(c >= 'A' && c <= 'Z') {
                     cleaned = cleaned + (char)(c - -32);
                     if(!altFlow) {
                        break append;
                     }
                  }

                  if(c >= '0' && c <= '9') {
                     cleaned = cleaned + c;
                     if(!altFlow) {
                        break append;
                     }
                  }

                  cleaned = cleaned + ' ';
                  if(!altFlow) {
                     break append;
                  }
               }

               cleaned = cleaned + c;
            }

            ++index;
         }

         // Trimming removes only outer spaces before the 12-character cut, so inner punctuation
         // stays as spaces that add 0 to the hash.
         cleaned = cleaned.trim();
         if(cleaned.length() > 12) {
            cleaned = cleaned.substring(0, 12);
         }

         // (-25 - check) / 43 is zero for check from -67 to 17, so those values throw
         // ArithmeticException two lines down, which is wrapped; a null name has already thrown in
         // the first loop.
         long hash = 0L;
         // Throws ArithmeticException when (-25 - check) / 43 is zero
         int divisorCheck = 88 / ((-25 - check) / 43);

         int position = 0;
         skipCheck = altFlow;
         while(skipCheck || position < cleaned.length()) {
            skipCheck = false;
            char letter = cleaned.charAt(position);
            // Each character is a base-37 digit: a to z give 1 to 26, 0 to 9 give 27 to 36, and a
            // space gives 0. "ab" gives 1 * 37 + 2 = 39, and "a1" gives 37 + 28 = 65. At most 12
            // digits keep the value below 37^12, which fits in a long; an empty name yields 0.
            hash *= 37L;
            if(letter >= 97 && 122 >= letter) {
               hash += letter - 'a' + 1;
            } else if(48 <= letter && 57 >= letter) {
               hash += 27 + letter + -48;
            }

            ++position;
         }

         return hash;
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "o.D(" + check + ',' + (name != null?"{...}":"null") + ')');
      }
   }

   public PixelRenderer() {
   }
}
