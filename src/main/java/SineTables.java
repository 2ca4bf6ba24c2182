/**
 * Builds a 256-byte table from each signed byte value from -128 to 126. Each value's bits are
 * inverted, a value is formed from the low four bits plus bit 4, shifted by an amount taken from
 * other bits, reduced by 132 and negated when the top bit is set. The value / 256 is then stored
 * at the byte's unsigned index.
 */
final class SineTables {

	static int callCount = 0;
	static int lookupCount = 0;

	static final byte[] buildTable(int dummy) {
		try {
			lookupCount++;
			byte[] tables = new byte[0x100];
			if (dummy != -4) {
				buildTable(-110);
			}
			for (int tableIndex = -128; ~tableIndex > -128; tableIndex++) {
				int inverted = ~(byte) tableIndex;
				int sign = inverted & 0x80;
				int value = ((inverted & 0xf | 0x10) << 2001273601) + 1 << ((inverted & 0x73) >> -1051809692) - -2;
				value -= 132;
				if (sign != 0) {
					value = -value;
				}
				tables[CacheFile.bitAnd(tableIndex, 255)] = (byte) (value / 256);
			}
			return tables;
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("ib.A(").append(dummy).append(')').toString());
		}
	}

	static byte buffer[] = new byte[520];
	static int table[] = new int[0x100];
	static int tables[][];
	static int values[] = new int[512];
	static String names[];
}
