/**
 * Turns a seed of up to 256 words into a stream of 32-bit words with an ISAAC-shaped generator,
 * and also carries static helpers for sample copying, big-endian reads and scanline resampling
 * that touch none of its instance state. The constructor places the seed in output and calls
 * scramble, which folds it twice into the 256-word state and then calls mixKey once to replace
 * output with the first batch. nextKeyByte hands out output words and calls mixKey for a new batch
 * when the current one is used up, so state, output, mixState, accumulator, step and pos are
 * shared between these three methods. Every method and the constructor rethrow a RuntimeException
 * through Errors.wrapError with a tag and the arguments, arrays shown only as {...} or null.
 */
final class CipherState {
	// ISAAC-style seeding: scramble the golden ratio, then fold the seed and the state in.
	private final void scramble(int dummy) {
		try {
		scrambleCalls++;
		if (dummy >= -68) {
			step = -20;
		}
		// All eight mixers start equal, and the four rounds below stir them before any seed is
		// added, so the seeded passes do not begin from eight identical words.
		int mixA = -1640531527;
		int mixB = -1640531527;
		int mixC = -1640531527;
		int mixD = -1640531527;
		int mixE = -1640531527;
		int mixF = -1640531527;
		int mixG = -1640531527;
		int mixH = -1640531527;
		for (int round = 0; round < 4; round++) {
			// Java uses only the low five bits of an int shift distance, so this constant shifts
			// by 11 and the next by 2; every odd-looking shift constant in this class reduces the
			// same way.
			mixA ^= mixB << -187222741;
			mixD += mixA;
			mixB += mixC;
			mixB ^= mixC >>> 966759074;
			mixE += mixB;
			mixC += mixD;
			mixC ^= mixD << 1398700392;
			mixD += mixE;
			mixF += mixC;
			mixD ^= mixE >>> 627032112;
			mixG += mixD;
			mixE += mixF;
			mixE ^= mixF << 456465706;
			mixF += mixG;
			mixH += mixE;
			mixF ^= mixG >>> 13802724;
			mixG += mixH;
			mixA += mixF;
			mixG ^= mixH << 315187528;
			mixB += mixG;
			mixH += mixA;
			mixH ^= mixA >>> -1318429751;
			mixC += mixH;
			mixA += mixB;
		}
		// First pass: each group of eight seed words in output is added into the mixers, mixed
		// once and stored in the matching eight state words, so state[0..7] comes from
		// output[0..7] plus everything mixed before it.
		for (int i = 0; i < 256; i += 8) {
			mixH += output[7 + i];
			mixB += output[1 + i];
			mixG += output[6 + i];
			mixE += output[4 + i];
			mixA += output[i];
			mixF += output[i + 5];
			mixC += output[2 + i];
			mixD += output[3 + i];
			mixA ^= mixB << -50354133;
			mixD += mixA;
			mixB += mixC;
			mixB ^= mixC >>> 816456994;
			mixE += mixB;
			mixC += mixD;
			mixC ^= mixD << -1996411608;
			mixF += mixC;
			mixD += mixE;
			mixD ^= mixE >>> -733583344;
			mixG += mixD;
			mixE += mixF;
			mixE ^= mixF << -61840342;
			mixF += mixG;
			mixH += mixE;
			mixF ^= mixG >>> -1689175452;
			mixG += mixH;
			mixA += mixF;
			mixG ^= mixH << 1529023912;
			mixB += mixG;
			mixH += mixA;
			mixH ^= mixA >>> -2019045911;
			mixA += mixB;
			mixC += mixH;
			state[i] = mixA;
			state[1 + i] = mixB;
			state[i + 2] = mixC;
			state[3 + i] = mixD;
			state[4 + i] = mixE;
			state[5 + i] = mixF;
			state[6 + i] = mixG;
			state[7 + i] = mixH;
		}
		// Second pass adds the state words just written back in; since the mixers enter it
		// carrying all of the seed, every state word written here depends on the whole seed.
		for (int i = 0; i < 256; i += 8) {
			mixA += state[i];
			mixE += state[4 + i];
			mixG += state[i + 6];
			mixH += state[i + 7];
			mixC += state[i + 2];
			mixB += state[1 + i];
			mixD += state[i + 3];
			mixF += state[i + 5];
			mixA ^= mixB << 140878187;
			mixB += mixC;
			mixD += mixA;
			mixB ^= mixC >>> 725275330;
			mixC += mixD;
			mixE += mixB;
			mixC ^= mixD << -41807928;
			mixF += mixC;
			mixD += mixE;
			mixD ^= mixE >>> 1803970128;
			mixE += mixF;
			mixG += mixD;
			mixE ^= mixF << 2087181226;
			mixF += mixG;
			mixH += mixE;
			mixF ^= mixG >>> 495805924;
			mixG += mixH;
			mixA += mixF;
			mixG ^= mixH << -938359576;
			mixB += mixG;
			mixH += mixA;
			mixH ^= mixA >>> -1296311927;
			mixA += mixB;
			mixC += mixH;
			state[i] = mixA;
			state[1 + i] = mixB;
			state[i + 2] = mixC;
			state[i + 3] = mixD;
			state[4 + i] = mixE;
			state[5 + i] = mixF;
			state[6 + i] = mixG;
			state[i + 7] = mixH;
		}
		// mixKey overwrites the seed in output with the first batch, and pos = 256 makes the next
		// nextKeyByte return output[255] without mixing again.
		mixKey((byte) -20);
		pos = 256;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception,
					"va.B(" + dummy + ')');
		}
	}

	// Only negative counts are copied; each sample is repeated four times.
	static final void copyRepeated(int[] src, int srcStep, int count, int sample, int[] dst, int srcPos, int dstOffset, byte padFlag) {
		try {
			copyCalls++;
			// ~count equals -count - 1, so this test is true for count 0 and every positive count.
			if (~count <= -1) {
				return;
			}
			// Each fetched sample fills four outputs, so the source position moves four steps per
			// fetch.
			srcStep <<= 2;
			// Every index here is srcPos shifted right by 8 with 8 bits kept (the masks and shift
			// constants in this method all reduce to that), so srcPos is in 1/256 units and the
			// index wraps within 256 src entries.
			sample = src[srcPos >> -1670107960 & 0xff];
			srcPos += srcStep;
			// count / 16 truncates toward zero, so count -37 gives -2 and this loop writes two
			// blocks of 16.
			for (int blocks = count / 16; blocks < 0; blocks++) {
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				sample = src[(0xffb1 & srcPos) >> 1889442728];
				srcPos += srcStep;
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				sample = src[(srcPos & 0xffac) >> -874865336];
				dst[dstOffset++] = sample;
				srcPos += srcStep;
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				sample = src[(0xffe7 & srcPos) >> -1489341304];
				dst[dstOffset++] = sample;
				srcPos += srcStep;
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				dst[dstOffset++] = sample;
				sample = src[0xff & srcPos >> 152031464];
				srcPos += srcStep;
			}
			// Without padFlag -87 the last |count| % 16 outputs are not written.
			if (padFlag != -87) {
				return;
			}
			// For count -37, rest is 5; the loop runs while s < rest and fetches a new sample
			// after every fourth write, giving 32 + 5 = 37 outputs.
			int rest = -(count % 16);
			for (int s = 0; ~rest < ~s; s++) {
				dst[dstOffset++] = sample;
				if (~(3 & s) == -4) {
					sample = src[(srcPos & 0xff60) >> -1836952920];
					srcPos += srcStep;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(
					runtimeexception,
					"va.C(" + (src != null ? "{...}" : "null") + ',' + srcStep + ',' + count + ',' + sample + ','
							+ (dst != null ? "{...}" : "null") + ',' + srcPos + ',' + dstOffset + ',' + padFlag + ')');
		}
	}

	static final int readShortBE(int offset, int dummy, byte[] src) {
		try {
			readCalls++;
			// The byte at offset is weighted by 256 and the next byte added, so offset + 1 must
			// lie inside src.
			int value = 256 * SignedByteMath.toUnsigned(src[offset], (byte) 73) + SignedByteMath.toUnsigned(src[1 + offset], (byte) 35);
			if (dummy != 65536) {
				return 18;
			}
			// Sign-extends the 16-bit value: 65534 becomes -2, while 32767 stays unchanged.
			if (value > 32767) {
				value -= 65536;
			}
			return value;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception,
					"va.A(" + offset + ',' + dummy + ',' + (src != null ? "{...}" : "null") + ')');
		}
	}

	// Perspective-corrected scanline: u and v are recomputed every 16 pixels and interpolated between.
	static final void resampleInterpolated(int maxColumns, int dx, int srcStep, int[] src, int dx3, int dx2, int srcOffset, int dv, int dy, int sampleY, int dummy, int dx1, int dstOffset, int dy2, int[] dst) {
		try {
			mixCalls++;
			if (maxColumns <= 0) {
				return;
			}
			int v = 0;
			int u = 0;
			// Start u and v are dx / dx3 and dy / dx3 times 64 (the shift constants reduce to 6);
			// a dx3 of 0 leaves both at 0 instead of dividing by zero.
			if (dx3 != 0) {
				u = dx / dx3 << 1096623110;
				v = dy / dx3 << 1180814566;
			}
			// Quadrupled because srcOffset advances once per four pixels.
			srcStep <<= 2;
			// v is clamped to 0..4032; u is not clamped and reaches the index only through
			// CacheFile.bitAnd with 4032.
			if (v < 0) {
				v = 0;
			} else if (v > 4032) {
				v = 4032;
			}
			if (dummy != 65452) {
				copyRepeated(null, 123, -95, -12, null, -100, -112, (byte) 41);
			}
			// Each pass covers a span of up to 16 pixels: dx, dy and dx3 move to the span end, the
			// old u and v become the start values dx1 and sampleY, and the new u and v are the end
			// values.
			for (int remaining = maxColumns; remaining > 0; remaining -= 16) {
				dx += dx2;
				dx3 += dy2;
				dx1 = u;
				dy += dv;
				sampleY = v;
				if (dx3 != 0) {
					v = dy / dx3 << -242718746;
					u = dx / dx3 << 1664712326;
				}
				if (v >= 0) {
					if (v > 4032) {
						v = 4032;
					}
				} else {
					v = 0;
				}
				// Per-pixel steps are the span difference shifted right by 4, that is divided by
				// 16; u going from 640 to 1280 gives uStep 40.
				int uStep = u - dx1 >> -382216188;
				int vStep = v + -sampleY >> 1515293508;
				// sampleY keeps the row term in its low 12 bits plus bits 18-19 of srcOffset, so
				// sampleY >> 6 adds v / 64 plus 4096 per block; shift is srcOffset >> 20 and is
				// applied to each fetched word.
				sampleY += 0xc0000 & srcOffset;
				int shift = srcOffset >> -1157174060;
				srcOffset += srcStep;
				if (remaining >= 16) {
					// Sixteen writes in four groups of four; between groups sampleY keeps only its
					// low 12 bits, takes the block bits and shift of the current srcOffset, and
					// srcOffset advances.
					dst[dstOffset++] = src[CacheFile.bitAnd(dx1, 4032) - -(sampleY >> -514395194)] >>> shift;
					dx1 += uStep;
					sampleY += vStep;
					dst[dstOffset++] = src[CacheFile.bitAnd(dx1, 4032) + (sampleY >> -2143497146)] >>> shift;
					sampleY += vStep;
					dx1 += uStep;
					dst[dstOffset++] = src[CacheFile.bitAnd(dx1, 4032) - -(sampleY >> 266152166)] >>> shift;
					dx1 += uStep;
					sampleY += vStep;
					dst[dstOffset++] = src[(sampleY >> 1153488614) + CacheFile.bitAnd(4032, dx1)] >>> shift;
					int nextV = sampleY + vStep;
					dx1 += uStep;
					sampleY = (srcOffset & 0xc0000) + (nextV & 0xfff);
					int shift1 = srcOffset >> 1362885236;
					dst[dstOffset++] = src[CacheFile.bitAnd(4032, dx1) - -(sampleY >> -1391323514)] >>> shift1;
					srcOffset += srcStep;
					dx1 += uStep;
					sampleY += vStep;
					dst[dstOffset++] = src[(sampleY >> 1764224358) + CacheFile.bitAnd(4032, dx1)] >>> shift1;
					dx1 += uStep;
					sampleY += vStep;
					dst[dstOffset++] = src[CacheFile.bitAnd(4032, dx1) - -(sampleY >> 1606243814)] >>> shift1;
					dx1 += uStep;
					sampleY += vStep;
					dst[dstOffset++] = src[(sampleY >> -1044265434) + CacheFile.bitAnd(4032, dx1)] >>> shift1;
					dx1 += uStep;
					sampleY = (0xfff & sampleY + vStep) + (0xc0000 & srcOffset);
					int shift2 = srcOffset >> -2021429356;
					dst[dstOffset++] = src[CacheFile.bitAnd(dx1, 4032) - -(sampleY >> 2056309318)] >>> shift2;
					srcOffset += srcStep;
					sampleY += vStep;
					dx1 += uStep;
					dst[dstOffset++] = src[(sampleY >> -602677402) + CacheFile.bitAnd(4032, dx1)] >>> shift2;
					dx1 += uStep;
					sampleY += vStep;
					dst[dstOffset++] = src[CacheFile.bitAnd(dx1, 4032) + (sampleY >> 1608286374)] >>> shift2;
					sampleY += vStep;
					dx1 += uStep;
					dst[dstOffset++] = src[(sampleY >> 216044230) + CacheFile.bitAnd(dx1, 4032)] >>> shift2;
					int nextV2 = sampleY + vStep;
					dx1 += uStep;
					sampleY = (nextV2 & 0xfff) - -(0xc0000 & srcOffset);
					shift = srcOffset >> 859280532;
					srcOffset += srcStep;
					dst[dstOffset++] = src[CacheFile.bitAnd(dx1, 4032) - -(sampleY >> 1013925446)] >>> shift;
					dx1 += uStep;
					sampleY += vStep;
					dst[dstOffset++] = src[(sampleY >> 922992166) + CacheFile.bitAnd(dx1, 4032)] >>> shift;
					sampleY += vStep;
					dx1 += uStep;
					dst[dstOffset++] = src[(sampleY >> 101511942) + CacheFile.bitAnd(4032, dx1)] >>> shift;
					sampleY += vStep;
					dx1 += uStep;
					dst[dstOffset++] = src[CacheFile.bitAnd(4032, dx1) - -(sampleY >> 1758516742)] >>> shift;
				} else {
					// Tail of fewer than 16 pixels, e.g. 4 when maxColumns is 20; it refreshes
					// shift and block bits after every fourth pixel in the same order as the
					// unrolled groups.
					for (int s = 0; s < remaining; s++) {
						dst[dstOffset++] = src[(sampleY >> 1051369830) + CacheFile.bitAnd(4032, dx1)] >>> shift;
						sampleY += vStep;
						dx1 += uStep;
						if ((s & 3) == 3) {
							shift = srcOffset >> 625077460;
							sampleY = (srcOffset & 0xc0000) + (sampleY & 0xfff);
							srcOffset += srcStep;
						}
					}
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(
					runtimeexception,
					"va.E(" + maxColumns + ',' + dx + ',' + srcStep + ',' + (src != null ? "{...}" : "null") + ','
							+ dx3 + ',' + dx2 + ',' + srcOffset + ',' + dv + ',' + dy + ',' + sampleY + ',' + dummy
							+ ',' + dx1 + ',' + dstOffset + ',' + dy2 + ','
							+ (dst != null ? "{...}" : "null") + ')');
		}
	}

	final int nextKeyByte(byte dummy) {
		try {
			nextByteCalls++;
			// pos counts unread words and is read downward; at 0 a new batch is mixed and reading
			// restarts at output[255], returning the full 32-bit word.
			if (pos-- == 0) {
				mixKey((byte) -20);
				pos = 255;
			}
			int i = -127 / ((-60 - dummy) / 55);
			return output[pos];
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "va.F(" + dummy + ')');
		}
	}

	static int bitOr(int a, int b) {
		try {
			return a | b;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "va.G(" + a + ',' + b + ')');
		}
	}

	/**
	 * Seed words go into output at the same indices; a seed longer than 256 words fails with an
	 * index error through the wrapper, and a shorter one leaves the remaining words zero.
	 */
	CipherState(int[] initVector) {
		try {
			state = new int[256];
			output = new int[256];
			for (int i = 0; ~i > ~initVector.length; i++) {
				output[i] = initVector[i];
			}
			scramble(-114);
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception,
					"va.<init>(" + (initVector != null ? "{...}" : "null") + ')');
		}
	}

	private final void mixKey(byte dummy) {
		try {
			mixKeyCalls++;
			// step rises by one per batch and is added to accumulator before the 256-word pass.
			accumulator += ++step;
			if (dummy != -20) {
				mixKey((byte) 4);
			}
			for (int i = 0; i < 256; i++) {
				int value = state[i];
				// i & 3 picks one of four shifts of mixState, reducing to left 13, right 6, left 2
				// and right 16; mixState then adds the state word half the table away, (128 + i) &
				// 255.
				int variant = 3 & i;
				if (variant == 0) {
					mixState ^= mixState << -1330297779;
				} else if (variant == 1) {
					mixState ^= mixState >>> 26144070;
				} else if (variant == 2) {
					mixState ^= mixState << 1720023010;
				} else if (variant == 3) {
					mixState ^= mixState >>> 1832254192;
				}
				mixState += state[0xff & 128 + i];
				int mixed;
				// The new state[i] is accumulator plus mixState plus a state word chosen from the
				// old value >> 2; the output word is the old value plus a state word chosen from
				// the new value >> 10, and it also becomes the next accumulator.
				state[i] = mixed = accumulator + (state[CacheFile.bitAnd(value >> 2004468930, 255)] - -mixState);
				output[i] = accumulator = value + state[CacheFile.bitAnd(mixed, 261308) >> -585146296 >> -1393153150];
			}
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "va.D(" + dummy + ')');
		}
	}

	/**
	 * 256-word table that scramble fills and mixKey rewrites in place.
	 */
	private int[] state;
	/**
	 * Holds the seed until scramble runs, then the current batch of 256 words read by nextKeyByte.
	 */
	private int[] output;
	private int mixState;
	private int step;
	/**
	 * Words of the current batch not yet returned; 256 right after scramble.
	 */
	private int pos;
	private int accumulator;
	static int[] keyTable;
	static int[] wallMode;
	static int seed = 114;
	/**
	 * mixCalls counts resampleInterpolated calls; scrambleCalls, copyCalls, nextByteCalls,
	 * readCalls and mixKeyCalls are each bumped at the start of the method they name.
	 */
	static int mixCalls;
	static int scrambleCalls;
	static int copyCalls;
	static int nextByteCalls;
	static int readCalls;
	static int mixKeyCalls;
	static int spareCounter;
}
