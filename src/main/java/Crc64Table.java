/**
 * Static setup allocates blockCache and hashTable and fills crcTable: each byte value is shifted
 * right one bit eight times, XORed with the 64-bit constant after any shift that drops a 1 bit.
 */
final class Crc64Table {
	private static long[] crcTable;
	static int[] hashTable;
	static byte blockCache[][];
	static int blockIndex;
	static String[] names;
	static int readPos;
	static String[] nameTable;
	
	static {
		crcTable = new long[256];
		blockIndex = 0;
		blockCache = new byte[1000][];
		hashTable = new int[256];

		// CRC-64 lookup table, one entry per byte value
		for (int block = 0; ~block > -257; block++) {
			long crcValue = block;

			for (int bit = 0; bit < 8; bit++) {
				if ((crcValue & 1L) != 1L) {
					crcValue >>>= 1;

				} else {
					crcValue = crcValue >>> -1112644479 ^ 0xc96c5795d7870f42L;
				}
			}

			crcTable[block] = crcValue;
		}
	}
}
