import java.math.BigInteger;

final class BufferPool {
	static int callCountAlloc = 0;
	static int callCountIntern = 0;
	static String strings[] = new String[100];
	static int pool[];
	static int imageWidth = 0;
	static int objectCount;
	static BigInteger modulus;
	static int stringCount;
	static int callCountE;
	static String poolNames[];

	/**
	 * Sizes 100, 5000 and 30000 are taken from their pools when available. Each taken slot is
	 * nulled so only the caller holds the array. Any other size is newly allocated.
	 */
	static final synchronized byte[] allocateBuffer(int size, int dummy) {
		try {
			int check = 65 / ((-42 - dummy) / 60);
			callCountAlloc++;
			// ~size == -101 means size == 100.
			if (~size == -101 && PackedImage.blockCacheCount > 0) {
				byte[] buffer = Crc64Table.blockCache[--PackedImage.blockCacheCount];
				Crc64Table.blockCache[PackedImage.blockCacheCount] = null;
				return buffer;
			}
			if (~size == -5001 && ~CacheFile.poolSize < -1) {
				byte[] buffer = ModeConfig.data[--CacheFile.poolSize];
				ModeConfig.data[CacheFile.poolSize] = null;
				return buffer;
			}
			if (size == 30000
					&& ~PixelRenderer.chunkPoolCount < -1) {
				byte[] buffer = PacketStream.chunkPool[--PixelRenderer.chunkPoolCount];
				PacketStream.chunkPool[PixelRenderer.chunkPoolCount] = null;
				return buffer;
			}
			return new byte[size];
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("jb.A(").append(size).append(',').append(dummy).append(')')
							.toString());
		}
	}

	/**
	 * "na", in any case, maps to 0 without being stored. Otherwise the search is linear and
	 * case-insensitive over the first PixelRenderer.entryCount entries, and the string is appended if
	 * missing.
	 */
	static final int internString(int dummy, String string) {
		boolean opcode;
		try {
			opcode = client.branchFlag;
			callCountIntern++;
			if (string.equalsIgnoreCase("na")) {
				return 0;
			}
			if (dummy != 30000) {
				return 60;
			}
			// returns the index of the string, adding it when not yet present
			int i = 0;
			boolean checkEnd = !opcode;
			while (true) {
				if (checkEnd) {
					// ~entryCount >= ~i means i >= entryCount, so every stored entry was checked.
					if (~PixelRenderer.entryCount >= ~i) {
						BitmapFont.entries[PixelRenderer.entryCount++] = string;
						return PixelRenderer.entryCount - 1;
					}
					checkEnd = false;
					continue;
				}
				if (BitmapFont.entries[i].equalsIgnoreCase(string)) {
					return i;
				}
				i++;
				checkEnd = true;
			}
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("jb.B(").append(dummy).append(',').append(string != null ? "{...}" : "null")
							.append(')').toString());
		}
	}

	static {
		modulus = new BigInteger(
				"58778699976184461502525193738213253649000149147835990136706041084440742975821");
	}
}
