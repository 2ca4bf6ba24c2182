/**
 * Builds a prefix code from per-symbol bit lengths and uses it to pack bytes into a bit stream and
 * unpack them again, plus a static routine that converts a String to single-byte characters. The
 * constructor gives each symbol a 32-bit left-aligned codeword and builds tree, an int array where
 * a 0 bit moves to node + 1, a 1 bit follows the child index stored at the node, and a leaf holds
 * the bitwise complement of its symbol. encode reads codes and codeLengths while decode walks
 * tree, so data must be decoded by an instance built from the same lengths.
 */
final class HuffmanCodec {
   private int[] codes;
   private byte[] codeLengths;
   private int[] tree;

   static int decodeCount;
   static int encodeCount;
   static int scratchIndices[];
   static int writeStringCount;
   static byte[] scratchBuffer;
   static byte[] scratchBytes;

   static DebugUtil liveMode = new DebugUtil("LIVE", 0);
   static int scratchInts[];
   static String[] cachedStrings = new String[100];
   static int pending = 0;
   static ImageSource helper = new ImageSource();

   /**
    * Packs inLen symbols from src[srcOffset] into dst from byte dstOffset and returns the count of
    * dst bytes touched; a dummy other than 8 still encodes but returns 68.
    */
   final int
   encode(int srcOffset, int dummy, byte[] dst, int dstOffset, int inLen, byte[] src) {
      boolean grader = client.flowFlag;
      try {
         encodeCount++;
         int prev = 0;
         // Shift counts use only their low 5 bits, so << 737199651 is << 3 and bitIndex starts at
         // dstOffset * 8; the other large counts here are likewise shifts by 3, except the shift
         // by 31 below.
         int bitIndex = dstOffset << 737199651;
         inLen += srcOffset;

         for (boolean checkEnd = !grader; ; checkEnd = true)  {
            // This is srcOffset >= inLen, inLen now being the end index; the result is
            // ceil(bitIndex / 8) - dstOffset, so 5 bits written from dstOffset 0 give 1.
            if (checkEnd && -srcOffset <= -inLen) {
               if (dummy != 8)
                  return 68;
               return -dstOffset + (7 + bitIndex >> 1513684419);
            }

            int value = src[srcOffset] & 255;
            int codeword = codes[value];
            byte bits = codeLengths[value];
            if (bits == 0)
               throw new RuntimeException("No codeword for data value " + value);

            int byteOffset = bitIndex >> -2067601565;
            int bitOffset = 7 & bitIndex;
            // -bitOffset >> 31 is -1 when bitOffset is nonzero and 0 when it is zero, so prev
            // keeps the partly filled byte only mid-byte and starts empty at a byte boundary.
            prev = prev & (-bitOffset >> -776719553);

            // Last byte the code touches: at bitIndex 10 (byte 1, bitOffset 2) a 9-bit code ends
            // in byte 1 + (2 + 9 - 1) / 8 = 2.
            int finalOffset = (bitOffset + bits - 1 >> 290541315) + byteOffset;
            bitIndex += bits;
            // Adding 24 makes this the right shift that moves the codeword's top byte to this bit
            // position; each later byte shifts 8 less.
            bitOffset += 24;
            dst[byteOffset] = (byte) (prev = CipherState.bitOr(prev, codeword >>> bitOffset));

            if (byteOffset < finalOffset) {
               byteOffset++;
               bitOffset -= 8;
               dst[byteOffset] = (byte) (prev = codeword >>> bitOffset);
               if (byteOffset < finalOffset) {
                  byteOffset++;
                  bitOffset -= 8;
                  dst[byteOffset] = (byte) (prev = codeword >>> bitOffset);
                  if (byteOffset < finalOffset) {
                     bitOffset -= 8;
                     byteOffset++;
                     dst[byteOffset] = (byte) (prev = codeword >>> bitOffset);
                     if (byteOffset < finalOffset) {
                        byteOffset++;
                        bitOffset -= 8;
                        // Only a code starting late in a byte reaches a fifth byte, where the
                        // shift has fallen below zero and becomes a left shift.
                        dst[byteOffset] = (byte) (prev = codeword << -bitOffset);
                     }
                  }
               }
            }

            srcOffset++;
         }
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex,
               "cb.B(" + srcOffset + ',' + dummy + ',' + (dst != null ? "{...}" : "null") + ',' + dstOffset + ',' + inLen + ',' + (src != null ? "{...}" : "null") + ')');
      }
   }

   /**
    * bounds[n] holds the next free codeword of length n, left-aligned in 32 bits; lengths {1, 2,
    * 2} give symbols 0, 1 and 2 the codes 0, 10 and 11.
    */
   HuffmanCodec(byte[] codeLengths) {
      try {
         int count = codeLengths.length;
         this.codeLengths = codeLengths;
         codes = new int[count];
         int[] bounds = new int[33];
         tree = new int[8];
         int next = 0;

         for (int i = 0; i < count; i++) {
            byte bitCount = codeLengths[i];
            if (bitCount != 0) {
               int lastBit = 1 << 32 - bitCount;
               int codeword = bounds[bitCount];
               codes[i] = codeword;
               int nextCode;
               // When this length's last bit is clear the next code sets it; the loop (j stays at
               // 1 or more) moves shorter lengths whose next code equals this codeword, borrowing
               // from the next shorter length when their own last bit is set.
               if ((codeword & lastBit) == 0) {
                  for (int j = -1 + bitCount; ~j <= -2; j--) {
                     int range = bounds[j];
                     if (codeword != range) {
                        break;
                     }

                     int bit = 1 << 32 - j;
                     if ((range & bit) != 0) {
                        bounds[j] = bounds[j - 1];
                        break;
                     }

                     range = CipherState.bitOr(range, bit);
                     bounds[j] = range;
                  }

                  nextCode = lastBit | codeword;
               } else {
                  nextCode = bounds[-1 + bitCount];
               }

               bounds[bitCount] = nextCode;

               // Longer lengths that would extend this codeword move to extend nextCode, so no
               // assigned code becomes a prefix of a later one.
               for (int j = bitCount + 1; j <= 32; j++) {
                  if (bounds[j] == codeword) {
                     bounds[j] = nextCode;
                  }
               }

               // For {1, 2, 2}: symbol 0 stores -1 at node 1; symbol 1 sets tree[0] = 2, steps to
               // node 3 and stores -2; symbol 2 follows tree[0] to 2, sets tree[2] = 4 and stores
               // -3.
               int node = 0;

               for (int depth = 0; depth < bitCount; depth++) {
                  int mask = Integer.MIN_VALUE >>> depth;
                  if ((codeword & mask) == 0) {
                     node++;
                  } else {
                     // A zero entry means no child yet, which works because the root, node 0, is
                     // never a child.
                     if (tree[node] == 0)
                        tree[node] = next;

                     node = tree[node];
                  }

                  mask >>>= 1;
                  // The array doubles whenever the walk passes its end, so the leaf store below
                  // stays in range.
                  if (node >= tree.length) {
                     int[] resized = new int[2 * tree.length];

                     for (int k = 0; ~k > ~tree.length; k++) {
                        resized[k] = tree[k];
                     }

                     tree = resized;
                  }
               }

               tree[node] = ~i;
               if (node >= next) {
                  next = node - -1;
               }
            }
         }
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex,
               "cb.<init>(" + (codeLengths != null ? "{...}" : "null") + ')');
      }
   }

   /**
    * Writes the characters of text from index from up to end into dest from index to, one byte
    * each, and returns end - from; a dummy of -77 or more returns -72 without writing.
    */
   static final int writeString(byte[] dest, byte dummy, int end, int to, int from, String text) {
      boolean marker = client.flowFlag;
      try {
         writeStringCount++;
         int length = end + -from;
         int i = 0;

         if (dummy >= -77) {
            return -72;
         }

         for (; ~i > ~length; i++) {
            char chr = text.charAt(from + i);
            // characters outside the directly copied ranges map to their cp1252 byte, or '?'
            if ((chr <= 0 || chr >= 128) && (chr < 160 || ~chr < -256)) {
               if (-8365 == ~chr) {
                  dest[i + to] = -128;
               } else if (chr == 8218) {
                  dest[i + to] = -126;
               } else if (~chr == -403) {
                  dest[i + to] = -125;
               } else if (chr == 8222) {
                  dest[i + to] = -124;
               } else if (-8231 == ~chr) {
                  dest[i + to] = -123;
               } else if (-8225 == ~chr) {
                  dest[i + to] = -122;
               } else if (chr == 8225) {
                  dest[to + i] = -121;
               } else if (-711 != ~chr) {
                  if (-8241 != ~chr) {
                     if (-353 != ~chr) {
                        if (~chr == -8250) {
                           dest[to - -i] = -117;
                        } else if (chr == 338) {
                           dest[to - -i] = -116;
                        } else if (-382 != ~chr) {
                           if (8216 == chr) {
                              dest[i + to] = -111;
                           } else if (-8218 == ~chr) {
                              dest[i + to] = -110;
                           } else if (chr == 8220) {
                              dest[to + i] = -109;
                           } else if (chr == 8221) {
                              dest[i + to] = -108;
                           } else if (chr == 8226) {
                              dest[to + i] = -107;
                           } else if (chr == 8211) {
                              dest[to + i] = -106;
                           } else if (-8213 != ~chr) {
                              if (-733 != ~chr) {
                                 if (~chr != -8483) {
                                    if (chr == 353) {
                                       dest[i + to] = -102;
                                    } else if (chr == 8250) {
                                       dest[to - -i] = -101;
                                    } else if (-340 != ~chr) {
                                       if (382 == chr) {
                                          dest[to - -i] = -98;
                                       } else if (chr == '\u0178') {
                                          dest[to - -i] = -97;
                                       } else {
                                          dest[to + i] = 63;
                                       }
                                    } else {
                                       dest[i + to] = -100;
                                    }
                                 } else {
                                    dest[i + to] = -103;
                                 }
                              } else {
                                 dest[i + to] = -104;
                              }
                           } else {
                              dest[i + to] = -105;
                           }
                        } else {
                           dest[to + i] = -114;
                        }
                     } else {
                        dest[to + i] = -118;
                     }
                  } else {
                     dest[to + i] = -119;
                  }
               } else {
                  dest[to - -i] = -120;
               }
            } else {
               dest[i + to] = (byte) chr;
            }
            if (marker) {
               dest[i + to] = -121;
            }
         }

         return length;
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex,
               "cb.C(" + (dest != null ? "{...}" : "null") + ',' + dummy + ',' + end + ',' + to + ',' + from + ',' + (text != null ? "{...}" : "null") + ')');
      }
   }

   /**
    * Decodes count symbols into dst from outOffset, reading src from byte srcOffset, and returns
    * the src bytes touched; count 0 returns 0 and a guard other than -19380 returns -46 without
    * decoding.
    */
   final int decode(int count, int outOffset, int srcOffset, byte[] dst, int guard, byte[] src) {
      boolean grader = client.flowFlag;
      try {
         decodeCount++;
         if (count == 0)
            return 0;
         int node = 0;
         count += outOffset;

         int bitIndex = srcOffset;
         if (guard != -19380) {
            return -46;
         }

         // walk the code tree one bit at a time, most significant bit first
         do {
            // Each byte is eight unrolled steps for bits 7 to 0; a negative entry is a leaf whose
            // complement is the symbol, after which the walk restarts at the root. With codes 0,
            // 10, 11, byte 0xB0 yields 1, 2, 0, 0, 0, 0.
            byte value = src[bitIndex];
            // The byte is signed, so a negative value means bit 7 is set.
            if (value < 0) {
               node = tree[node];
               if (grader) {
                  node++;
               }
            } else {
               node++;
            }

            int code = tree[node];
            if (code < 0) {
               dst[outOffset++] = (byte) ~code;
               // This is outOffset >= count, so decoding stops at the end index even mid-byte;
               // later checks repeat the same test in other forms.
               if (~outOffset <= ~count) {
                  break;
               }
               node = 0;
            }

            if (~(64 & value) != -1) {
               node = tree[node];
               if (grader) {
                  node++;
               }
            } else {
               node++;
            }

            code = tree[node];
            if (~code > -1) {
               dst[outOffset++] = (byte) ~code;
               if (~outOffset <= ~count) {
                  break;
               }
               node = 0;
            }

            if (~(32 & value) != -1) {
               node = tree[node];
               if (grader) {
                  node++;
               }
            } else {
               node++;
            }

            code = tree[node];
            if (code < 0) {
               dst[outOffset++] = (byte) ~code;
               if (~count >= ~outOffset) {
                  break;
               }
               node = 0;
            }

            if ((16 & value) != 0) {
               node = tree[node];
               if (grader) {
                  node++;
               }
            } else {
               node++;
            }

            code = tree[node];
            if (~code > -1) {
               dst[outOffset++] = (byte) ~code;
               if (~count >= ~outOffset) {
                  break;
               }
               node = 0;
            }

            if ((value & 8) != 0) {
               node = tree[node];
               if (grader) {
                  node++;
               }
            } else {
               node++;
            }

            code = tree[node];
            if (~code > -1) {
               dst[outOffset++] = (byte) ~code;
               if (outOffset >= count) {
                  break;
               }
               node = 0;
            }

            // Bit 2 is tested with the branches swapped, but with client.flowFlag false a clear
            // bit still moves to node + 1 and a set bit still follows tree[node].
            if ((value & 4) == 0) {
               node++;
               if (grader) {
                  node = tree[node];
               }
            } else {
               node = tree[node];
            }

            code = tree[node];
            if (code < 0) {
               dst[outOffset++] = (byte) ~code;
               if (outOffset >= count) {
                  break;
               }
               node = 0;
            }

            if ((2 & value) != 0) {
               node = tree[node];
               if (grader) {
                  node++;
               }
            } else {
               node++;
            }

            code = tree[node];
            if (~code > -1) {
               dst[outOffset++] = (byte) ~code;
               if (~count >= ~outOffset) {
                  break;
               }
               node = 0;
            }

            if (-1 != ~(value & 1)) {
               node = tree[node];
               if (grader) {
                  node++;
               }
            } else {
               node++;
            }

            code = tree[node];
            if (code < 0) {
               dst[outOffset++] = (byte) ~code;
               if (outOffset >= count) {
                  break;
               }
               node = 0;
            }

            bitIndex++;
         } while (!grader);

         // bitIndex is the byte where decoding stopped, so adding 1 counts it; stopping in the
         // first byte gives 1.
         return bitIndex - srcOffset + 1;
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex,
               "cb.A(" + count + ',' + outOffset + ',' + srcOffset + ',' + (dst != null ? "{...}" : "null") + ',' + guard + ',' + (src != null ? "{...}" : "null") + ')');
      }
   }
}
