/*
 * A byte buffer with one cursor, position, that every read and write advances. It reads and writes
 * big-endian integers, variable-length "smart" numbers and zero-terminated encoded strings. It can
 * also replace its contents with an RSA result and check a trailing checksum. Many methods take an
 * extra argument: only one expected value gives the plain behaviour, and other values consume
 * extra bytes, return early or clear the static pendingStrings or delimiters arrays. Each method
 * counts its calls in a static counter and wraps any RuntimeException through Errors.wrapError
 * with a tag naming the call.
 */
import java.math.BigInteger;

class PacketBuffer extends ContentNode {

	static boolean stereo;
	static int markValue;
	static ArraySorter mixerThread;
	byte[] data;
	/**
	 * Shared read and write cursor: reads consume bytes from here and writes store bytes here.
	 */
	int position;
	
	static String pendingStrings[] = new String[100];
	static char delimiters[] = {
		'[', ']', '#'
	};

	final long readLong(boolean flag) {
		try {
			readLongCount++;
			if(flag)
				markValue = 19;
			// The first int becomes the upper half. The second is masked with 0xffffffffL so its
			// sign does not spill into the upper half.
			return ((long) readInt((byte) -70) << -554269728) + ((long) readInt((byte) -70) & 0xffffffffL);
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.A(" + flag + ')');
		}
	}

	// Negative leading byte means a 4-byte value, otherwise a 2-byte value.
	final int readSmart(int i) {
		try {
			readSmartCount++;
			// Any i above -114 first consumes and discards one byte.
			if(i > -114)
				readUnsignedByte((byte) 74);
			if(data[position] < 0)
				return 0x7fffffff & readInt((byte) -70);
			return readUnsignedShort((byte) -60);
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.R(" + i + ')');
		}
	}

	final int readUnsignedByte(byte byte0) {
		try {
			readUnsignedByteCount++;
			// When client.controlFlag is clear, the negative length makes writeBytes copy nothing,
			// so the only effect is that pendingStrings is cleared.
			if(byte0 != -74)
				writeBytes(113, false, -13, null);
			return 0xff & data[position++];
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.B(" + byte0 + ')');
		}
	}

	final int readInt(byte byte0) {
		try {
			// Only -70 reads anything; other values return 95 and leave position alone.
			if(byte0 != -70)
				return 95;
			position += 4;
			readIntCount++;
			// The masks keep each byte in its own eight-bit lane, big-endian. Subtracting the
			// negated low lanes equals adding them, so bytes 00 00 01 02 give 258.
			return (~0xffffff & data[-4 + position] << -723535784) + (0xff0000 & data[-3 + position]
					<< -986698032) - (-(0xff00 & data[-2 + position] << 1000195592) + -(0xff & data[-1
					+ position]));
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.E(" + byte0 + ')');
		}
	}

	final byte readByte(int i) {
		try {
			// writeInt with a byte other than 20 stores two bytes, so position moves by 2 before
			// the read.
			if(i != 127)
				writeInt(-9, (byte) -73);
			readByteCount++;
			return data[position++];
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.C(" + i + ')');
		}
	}

	final void writeInt(int i, byte byte0) {
		try {
			writeIntCount++;
			data[position++] = (byte) (i >> -1131833832);
			data[position++] = (byte) (i >> -368619632);
			// Only 20 writes all four bytes; any other value stops after the first two.
			if(byte0 != 20)
				return;
			data[position++] = (byte) (i >> -1989589464);
			data[position++] = (byte) i;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.Q(" + i + ',' + byte0 + ')');
		}
	}

	final String readCString(int i) {
		try {
			readCStringCount++;
			int j = data[position++];
			// The leading byte must be zero, otherwise the read fails.
			if(~j != -1)
				throw new IllegalStateException("Bad version number in gjstr2");
			int k = position;
			// Scans to the zero terminator, leaving position just past it.
			while(~data[position++] != -1)
				;
			// Other values still consume the whole string but return null.
			if(i != 8)
				return null;
			// Length excludes the terminator; bytes 00 41 00 give l = 1.
			int l = position - k - 1;
			if(l == 0)
				return "";
			return GameFrame.readString(k, i ^ 0x2233, l, data);
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.D(" + i + ')');
		}
	}

	/**
	 * Copies length bytes into dest starting at index offset.
	 */
	private final void readBytes(byte dest[], int length, int offset, int flags) {
		boolean flag = client.controlFlag;
		try {
			readBytesCount++;
			// Any value but -58 consumes two extra bytes first.
			if(flags != -58)
				readUnsignedShort((byte) 116);
			int begin = offset;
			for(;;) {
				// With client.controlFlag set, the first pass skips the bound check, so one byte
				// is copied before the limit is tested.
				if(!flag) {
					if(~begin <= ~(offset + length))
						break;
				}
				dest[begin] = data[position++];
				begin++;
				flag = false;
			}
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception,
					"pb.O("
							+ (dest != null ? "{...}" : "null") + ',' + length + ',' + offset + ','
							+ flags + ')');
		}
	}

	static final void showProgress(int i, String s, int j) {
		try {
			FileLoader.owner.updateStatus(Texture.state, s + HashLookup.emptyText + " - " + i + "%", -281);
			progressCount++;
			// Values above -29 also clear pendingStrings.
			if(j <= -29)
				return;
			pendingStrings = null;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception,
					"pb.L("
							+ i + ',' + (s != null ? "{...}" : "null") + ',' + j + ')');
		}
	}

	final byte[] toByteArray(int i) {
		boolean flag = client.controlFlag;
		try {
			toByteArrayCount++;
			// The copy has length position, but indices below i are left zero.
			byte abyte0[] = new byte[position];
			int pos = i;
			for(;;) {
				if(!flag) {
					if(position <= pos)
						break;
				}
				abyte0[pos] = data[pos];
				pos++;
				flag = false;
			}
			return abyte0;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.H(" + i + ')');
		}
	}

	/**
	 * Copies buf from begin for length bytes to data at position; flag false also clears
	 * pendingStrings.
	 */
	final void writeBytes(int begin, boolean flag, int length, byte buf[]) {
		boolean flag1 = client.controlFlag;
		try {
			if(!flag)
				pendingStrings = null;
			int pos = begin;
			for(;;) {
				if(!flag1) {
					if(pos >= begin + length)
						break;
				}
				data[position++] = buf[pos];
				pos++;
				flag1 = false;
			}
			writeBytesCount++;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.T("
					+ begin + ',' + flag + ',' + length + ',' + (buf != null ? "{...}" : "null") + ')');
		}
	}

	final void writeByte(int i, byte byte0) {
		try {
			writeByteCount++;
			data[position++] = (byte) i;
			// The result is unused; the line only evaluates the arithmetic.
			int j = 107 % ((13 - byte0) / 36);
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.P("
					+ i + ',' + byte0 + ')');
		}
	}

	final void writeShort(int i, int j) {
		try {
			// Only i == 3 writes; other values write nothing.
			if(i != 3)
				return;
			writeShortCount++;
			data[position++] = (byte) (j >> 450937384);
			data[position++] = (byte) j;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.U("
					+ i + ',' + j + ')');
		}
	}

	final void writeTaggedString(int flags, String str) {
		try {
			writeStringCount++;
			int loc = str.indexOf('\0');
			// A NUL inside the text would end the string early when readCString scans for its
			// terminator.
			if(loc >= 0)
				throw new IllegalArgumentException((new StringBuilder())
						.append("NUL character at ").append(loc).append(
						" - cannot pjstr2").toString());
			// Together with the trailing zero, this gives the layout readCString expects: a zero
			// marker, the encoded text, then a terminator.
			data[position++] = 0;
			// HuffmanCodec.writeString returns the number of bytes it stored, and position moves
			// past them.
			position += HuffmanCodec.writeString(data, (byte) -94, str.length(), position, flags, str);
			data[position++] = 0;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.K("
					+ flags + ',' + (str != null ? "{...}" : "null") + ')');
		}
	}

	// Replaces the written bytes with their RSA result, prefixed by its length.
	final void encryptRsa(int flags, BigInteger exp, BigInteger modulo) {
		try {
			encryptCount++;
			int i = position;
			// The whole buffer, from 0 up to the old position, is read back as the plaintext.
			position = 0;
			byte buf[] = new byte[i];
			readBytes(buf, i, 0, flags ^ 0xffffb52d);
			// BigInteger reads the bytes as a signed big-endian two's-complement number.
			BigInteger val = new BigInteger(buf);
			BigInteger result = val.modPow(exp, modulo);
			byte bytesResult[] = result.toByteArray();
			position = 0;
			// The length is stored in one byte, since writeByte keeps only the low eight bits.
			writeByte(bytesResult.length, (byte) -103);
			if(flags != 19179)
				delimiters = null;
			// Passing true keeps pendingStrings intact.
			writeBytes(0, true, bytesResult.length, bytesResult);
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception,
					"pb.N("
							+ flags + ',' + (exp != null ? "{...}" : "null") + ','
							+ (modulo != null ? "{...}" : "null") + ')');
		}
	}

	final boolean verifyChecksum(int i) {
		try {
			// The last four bytes hold the expected checksum. The sum covers everything before
			// them, and readInt then restores position to the end.
			position -= 4;
			verifyCount++;
			int j = 54 % ((i - -50) / 57);
			int k = Checksum.calculate((byte) 113, 0, position, data);
			int l = readInt((byte) -70);
			if(k == l)
				return true;
			return false;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.F(" + i + ')');
		}
	}

	// One byte below 128, otherwise two bytes offset by 32768.
	final int readSmartShort(byte byte0) {
		try {
			readSmartShortCount++;
			if(byte0 != -60)
				pendingStrings = null;
			if((data[position] & 0xff) < 128)
				return readUnsignedByte((byte) -74);
			// Bytes 80 05 read as 32773 and become 5.
			return -32768 + readUnsignedShort((byte) -113);
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.I(" + byte0 + ')');
		}
	}

	final int readShort(int i) {
		try {
			if(i > -86)
				stereo = false;
			readShortCount++;
			position += 2;
			int j = (data[-1 + position] & 0xff) + (data[-2 + position] << -2037900280 & 0xff00);
			// Values above 32767 are sign-extended; bytes FF FE give 65534, then -2.
			if(~j < -32768)
				j -= 65536;
			return j;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.S(" + i + ')');
		}
	}

	final void writeCString(boolean flag, String str) {
		try {
			writeCStringCount++;
			if(!flag)
				readUnsignedByte((byte) 59);
			int loc = str.indexOf('\0');
			if(~loc <= -1)
				throw new IllegalArgumentException((new StringBuilder())
						.append("NUL character at ").append(loc).append(
								" - cannot pjstr").toString());
			position += HuffmanCodec.writeString(data, (byte) -94, str.length(), position, 0, str);
			data[position++] = 0;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.M("
					+ flag + ',' + (str != null ? "{...}" : "null") + ')');
		}
	}

	final int readUnsignedShort(byte byte0) {
		try {
			position += 2;
			readUnsignedShortCount++;
			// Values above -44 clear delimiters.
			if(byte0 > -44)
				delimiters = null;
			// Big-endian unsigned, so bytes 01 02 give 258.
			return ((data[-2 + position] & 0xff) << -1484586520) + (data[-1 + position] & 0xff);
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.G(" + byte0 + ')');
		}
	}

	PacketBuffer(int i) {
		try {
			data = BufferPool.allocateBuffer(i, 118);
			position = 0;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.<init>("
					+ i + ')');
		}
	}

	PacketBuffer(byte abyte0[]) {
		try {
			// The given array is used directly, not copied, so later writes change the caller's
			// array.
			data = abyte0;
			position = 0;
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.<init>("
					+ (abyte0 != null ? "{...}" : "null") + ')');
		}
	}

	// Values below 128 take one byte, values below 32768 take two bytes.
	final void writeSmart(int i, int j) {
		try {
			writeSmartCount++;
			// The first test holds for i >= 0, and the second for i < 32768.
			if(~i <= -1 && i < 128)
				writeByte(i, (byte) 84);
			else if(~i <= -1 && ~i > -32769)
				writeShort(3, i + 32768);
			else {
				// Out-of-range values, including every negative, end in IllegalArgumentException.
				// When j differs, a readSmart runs first.
				if(j != 1669061320)
					readSmart(-119);
				throw new IllegalArgumentException();
			}
		} catch(RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "pb.J("
					+ i + ',' + j + ')');
		}
	}

	/**
	 * Call counters, one per method, each incremented on every call of its method.
	 */
	static int readUnsignedByteCount;
	static int readByteCount;
	static int writeByteCount;
	static int readIntCount;
	static int writeIntCount;
	static int readShortCount;
	static int writeShortCount;
	static int readUnsignedShortCount;
	static int readSmartCount;
	static int writeSmartCount;
	static int readSmartShortCount;
	static int writeStringCount;
	static int readCStringCount;
	static int writeCStringCount;
	static int progressCount;
	static int encryptCount;
	static int readLongCount;
	static int readBytesCount;
	static int toByteArrayCount;
	static int writeBytesCount;
	static int verifyCount;
}
