/**
 * Counts the set bits in an int by summing ever wider bit fields in parallel, returning 0 to 32.
 */
final class BitUtils {

	static final int bitCount(boolean recurse, int value) {
		try {
			// Java uses only the low five bits of an int shift count, so these shifts act as 1, 2,
			// 4, 8 and 16.
			value = (0x55555555 & value)
					- -((0xaaaaaaaa & value) >>> 1755307233);
			opCount++;
			int pairs = (0x33333333 & value)
					- -(value >>> 130548898 & 0x33333333);
			int nibbles = (pairs >>> -1129086332) + pairs & 0xf0f0f0f;
			int bytes = nibbles + (nibbles >>> 1394639336);
			value = bytes + (bytes >>> 393631920);
			if (recurse)
				bitCount(false, -9);
			return value & 0xff;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "fb.A(" + recurse + ',' + value + ')');
		}
	}

	static int[] table;
	static int[] decorationType;
	static int opCount;
	static int spare;
}
