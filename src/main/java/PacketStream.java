/*
 * Builds outgoing packets in one Checksum buffer and splits incoming bytes into length-prefixed
 * frames. writeFrame reserves two length bytes and writes the packet id; the bytes written to
 * buffer after that are the payload. writeHeader fills in the length and commits the frame by
 * advancing writePosition, and flushPacket and flushIfReady hand committed bytes to writeData and
 * reset the buffer. On the read side, readFrame calls readPacket, which reads a one- or two-byte
 * length, then the body, keeping pendingLength across calls until enough bytes are available. I/O
 * failures are stored in ioError and errorMessage and rethrown by the next flushIfReady, and
 * loadFont fills a glyph buffer per slot.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.IOException;

class PacketStream {
	static int[] crcTable;
	/**
	 * Counts readPacket calls since the last complete frame; compared against timeout.
	 */
	private int readAttempts;
	/**
	 * Length of the frame being read; 0 means no length has been read yet.
	 */
	private int pendingLength;
	private int idleCounter;
	/**
	 * A value of 0 or below disables the time-out check in readPacket.
	 */
	int timeout;
	Checksum buffer;
	static int lastMode;
	/**
	 * End of the committed frames in buffer and start of the frame now being built.
	 */
	private int writePosition;
	private CipherState cipherOut;
	/**
	 * Set on a failed read or flush; the next flushIfReady clears it and throws an IOException
	 * with errorMessage.
	 */
	boolean ioError;
	private int bufferSize;
	String errorMessage;
	static DebugUtil debug;
	private CipherState cipherIn;
	static int writeFrameCalls;
	static int[] tempBuffer;
	static int intCalls;
	static int availableCalls;
	static int loadFontCalls;
	static int readBytesCalls;
	static int closeCalls;
	static int readFrameCalls;
	static int hasDataCalls;
	static int writeDataCalls;
	static int flushCount;
	static int readFullyCalls;
	static int headerCalls;
	static String[] messages;
	static String[] textLines;
	static int longCalls;
	static int flushIfReadyCalls;
	static int setKeyCalls;
	static int sourceKeys[];
	static String[] descriptions;
	static byte[][] chunkPool;
	static int readPacketCalls;
	static int sleepTotal;
	static int decodeCalls;
	static int readIntCalls;
	static int readByteCalls;
	static {
		chunkPool = new byte[50][];
		lastMode = 0;
		messages = (new String[] { "Please enter the number of items to deposit", "and press enter" });

	}
	/**
	 * Returns the frame length once a whole frame is in dest, or 0 when none is ready, on
	 * time-out, or on an IOException.
	 */
	private final int readPacket(byte dest[], int i) {
		try {
			readPacketCalls++;
			try {
				readAttempts++;
				// Holds when timeout > 0. On expiry timeout doubles, e.g. 30 becomes 60, so the
				// next wait is longer.
				if (~timeout < -1 && readAttempts > timeout) {
					timeout += timeout;
					errorMessage = "time-out";
					ioError = true;
					return 0;
				}
				// lengths of 160 and more are sent in two bytes
				if (pendingLength == 0 && ~available(-1871691007) <= -3) {
					pendingLength = readUnsignedByte(1532988292);
					// Example: bytes 161 and 10 give (161 - 160) * 256 + 10 = 266.
					if (pendingLength >= 160)
						pendingLength = 256 * (-160 + pendingLength) - -readUnsignedByte(1532988292);
				}
				// Waits until available reports at least pendingLength bytes, and takes the frame
				// only when pendingLength is greater than i.
				if (pendingLength > i && ~available(-1871691007) <= ~pendingLength) {
					// A short frame arrives with its last byte first. That byte goes to
					// dest[pendingLength - 1], and the other pendingLength - 1 bytes fill dest
					// from 0. This matches what writeHeader writes for lengths below 160.
					if (pendingLength < 160) {
						dest[-1 + pendingLength] = (byte) readUnsignedByte(1532988292);
						if (~pendingLength < -2) {
							readBytes(dest, 0, pendingLength - 1);
							if (client.flowFlag)
								readBytes(dest, i, pendingLength);
						}
					} else
						readBytes(dest, i, pendingLength);
					// Clears the frame state so the next call starts with a new length.
					int j = pendingLength;
					readAttempts = 0;
					pendingLength = 0;
					return j;
				}
			} catch (IOException ioexception) {
				ioError = true;
				errorMessage = ioexception.getMessage();
			}
			return 0;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.Q(" + (dest != null ? "{...}" : "null") + ',' + i + ')');
		}
	}
	/**
	 * Returns at once when i exceeds 102; otherwise it calls decodeByte.
	 */
	void close(int i) {
		try {
			closeCalls++;
			if (i > 102)
				return;
			decodeByte(79, -115);
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.R(" + i + ')');
		}
	}
	/**
	 * Reports the number of bytes readable without blocking; as written here it is always 0. Any i
	 * other than the checked constant first calls hasData.
	 */
	int available(int i) throws IOException {
		try {
			if (i != -1871691007)
				hasData((byte) -17);
			availableCalls++;
			return 0;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.H(" + i + ')');
		}
	}
	/**
	 * Reads two bytes big-endian, e.g. 0x12 then 0x34 gives 4660. Any i other than 45 clears
	 * tempBuffer.
	 */
	private final int readShort(int i) throws IOException {
		try {
			intCalls++;
			int j = readByte((byte) -94);
			if (i != 45)
				tempBuffer = null;
			return j * 256 - -readByte((byte) -96);
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.G(" + i + ')');
		}
	}
	final long readLong(byte byte0) throws IOException {
		try {
			longCalls++;
			long l = readShort(45);
			long l1 = readShort(45);
			long l2 = readShort(45);
			// byte0 from -124 to -12 makes the divisor zero, and the ArithmeticException is
			// wrapped by the catch below.
			int j = -69 / ((byte0 - -68) / 57);
			// Java masks long shift counts to 6 bits, so the shifts are 32, 48 and 16. The result
			// is the four shorts read big-endian: first << 48, second << 32, third << 16, then the
			// fourth.
			return readShort(45) + (l1 << -450840160) + ((l << 767577904) - -(l2 << -1269176432));
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.U(" + byte0 + ')');
		}
	}
	/**
	 * Any dummy other than the constant passed by readBytes first calls writeHeader; otherwise it
	 * only counts the call.
	 */
	void readFully(int length, byte dest[], int offset, int dummy) throws IOException {
		try {
			if (dummy != 270313255)
				writeHeader((byte) -107);
			readFullyCalls++;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.C(" + length + ',' + (dest != null ? "{...}" : "null") + ',' + offset + ',' + dummy + ')');
		}
	}
	final void writeFrame(boolean newPacket, int packetId) {
		try {
			writeFrameCalls++;
			// With the default bufferSize of 5000, a flush is tried once writePosition passes
			// 4000. A failure is only recorded here and surfaces on the next flushIfReady.
			if (bufferSize * 4 / 5 < writePosition)
				try {
					flushIfReady(0, (byte) -65);
				} catch (IOException ioexception) {
					ioError = true;
					errorMessage = ioexception.getMessage();
				}
			// Skips the two length bytes that writeHeader fills in later, and puts the id right
			// after them.
			buffer.position = writePosition - -2;
			buffer.writeByte(packetId, (byte) -57);
			// With newPacket true the method stops once the id is written.
			if (newPacket)
				return;
			loadFont(null, -62, null, 51);
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.L(" + newPacket + ',' + packetId + ')');
		}
	}
	final void writeHeader(byte byte0) {
		try {
			// With a cipher set, the id byte is shifted by the next key byte, modulo 256 through
			// the byte cast.
			if (cipherOut != null) {
				int i = 0xff & buffer.data[writePosition + 2];
				buffer.data[writePosition - -2] = (byte) (i + cipherOut.nextKeyByte((byte) 55));
			}
			headerCalls++;
			// store the payload length in the two bytes before the packet id
			int j = buffer.position + -(writePosition - -2);
			// Holds for j >= 160. Example: j = 300 gives 161 and 44, which readPacket decodes back
			// to 300.
			if (~j <= -161) {
				buffer.data[writePosition] = (byte) (j / 256 + 160);
				buffer.data[1 + writePosition] = (byte) CacheFile.bitAnd(255, j);
				if (client.flowFlag) {
					buffer.data[writePosition] = (byte) j;
					buffer.position--;
					buffer.data[1 + writePosition] = buffer.data[buffer.position];
				}
			} else {
				// For short frames the last byte written moves into the second slot and position
				// drops by one, so the frame is one byte shorter.
				buffer.data[writePosition] = (byte) j;
				buffer.position--;
				buffer.data[1 + writePosition] = buffer.data[buffer.position];
			}
			if (byte0 != -17)
				lastMode = -112;
			// Per packet id, counts frames in SineTables.table and sums frame sizes in
			// Crc64Table.hashTable.
			if (bufferSize <= 10000) {
				int k = buffer.data[writePosition - -2] & 0xff;
				SineTables.table[k]++;
				Crc64Table.hashTable[k] += buffer.position + -writePosition;
			}
			// Commits the frame; the bytes up to here are what flushIfReady sends.
			writePosition = buffer.position;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.K(" + byte0 + ')');
		}
	}

	final void flushIfReady(int i, byte byte0) throws IOException {
		try {
			flushIfReadyCalls++;
			if (ioError) {
				buffer.position = 3;
				ioError = false;
				writePosition = 0;
				throw new IOException(errorMessage);
			}
			idleCounter++;
			// Returns while idleCounter is still below i, so i sets how many calls pass between
			// actual sends.
			if (~idleCounter > ~i)
				return;
			if (~writePosition < -1) {
				idleCounter = 0;
				writeData(buffer.data, writePosition, 0, -110);
			}
			// Any byte0 other than -65 resets both ciphers with a null key array.
			if (byte0 != -65)
				setCipherKeys(-65, null);
			// Both paths leave the buffer empty with position 3, as in the constructor.
			buffer.position = 3;
			writePosition = 0;

		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.F(" + i + ',' + byte0 + ')');
		}
	}
	/**
	 * Any byte0 other than -8 first calls readPacket. The result is true while committed output
	 * has not yet been flushed.
	 */
	final boolean hasData(byte byte0) {
		try {
			if (byte0 != -8)
				readPacket(null, -84);
			hasDataCalls++;
			if (writePosition > 0)
				return true;
			else
				return false;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.N(" + byte0 + ')');
		}
	}
	private final int readByte(byte byte0) throws IOException {
		try {
			// byte0 from -83 to -13 makes the divisor zero; readShort passes -94 and -96, which
			// give 1.
			int j = 114 / ((-48 - byte0) / 36);
			readIntCalls++;
			return readUnsignedByte(1532988292);
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.A(" + byte0 + ')');
		}
	}
	private final void readBytes(byte dest[], int offset, int length) throws IOException {
		try {
			// Passes the constant that keeps readFully from calling writeHeader; note the argument
			// order changes to length, dest, offset.
			readFully(length, dest, offset, 270313255);
			readBytesCalls++;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.P(" + (dest != null ? "{...}" : "null") + ',' + offset + ',' + length + ')');
		}
	}
	/**
	 * Builds separate CipherState objects for input and output from the same key array, so each
	 * direction keeps its own key position.
	 */
	final void setCipherKeys(int i, int ai[]) {
		try {
			cipherIn = new CipherState(ai);
			if (i != 0)
				crcTable = null;
			setKeyCalls++;
			cipherOut = new CipherState(ai);
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.B(" + i + ',' + (ai != null ? "{...}" : "null") + ')');
		}
	}
	/**
	 * An interrupt ends the sleep early and is ignored. Any byte0 other than -92 clears chunkPool.
	 */
	static final void sleepMillis(byte byte0, long l) {
		try {
			try {
				Thread.sleep(l);
			} catch (InterruptedException _ex) {}
			sleepTotal++;
			if (byte0 == -92)
				return;
			chunkPool = null;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.S(" + byte0 + ',' + l + ')');
		}
	}
	/**
	 * Reads the next frame into buf.data from offset 0 and returns its length, or 0 if none is
	 * ready.
	 */
	final int readFrame(Checksum buf, byte byte0) {
		try {
			buf.position = 0;
			readFrameCalls++;
			if (byte0 != -104)
				sourceKeys = null;
			return readPacket(buf.data, 0);
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.T(" + (buf != null ? "{...}" : "null") + ',' + byte0 + ')');
		}
	}
	final void flushPacket(int i) throws IOException {
		try {
			// Passes -17 so that lastMode is left unchanged, then sends the frame once the idle
			// threshold i is reached.
			writeHeader((byte) -17);
			flushCount++;
			flushIfReady(i, (byte) -65);
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.D(" + i + ')');
		}
	}
	/**
	 * Parses names such as "h12b.jf" as follows: "helvetica" or "h" is stripped, "f" sets rotated,
	 * "d" sets bold, and ".jf" is dropped. A trailing "b" gives style 1 (Font.BOLD), and "p" is
	 * dropped. That example gives size 12 in bold. A size that is not a number raises
	 * NumberFormatException, which is wrapped.
	 */
	static final boolean loadFont(Component2 c, int i, String name, int slot) {
		try {
			loadFontCalls++;
			boolean rotated = false;
			boolean bold = false;
			name = name.toLowerCase();
			if (name.startsWith("helvetica"))
				name = name.substring(9);
			if (name.startsWith("h"))
				name = name.substring(1);
			if (name.startsWith("f")) {
				name = name.substring(1);
				rotated = true;
			}
			if (name.startsWith("d")) {
				bold = true;
				name = name.substring(1);
			}
			if (name.endsWith(".jf"))
				name = name.substring(0, -3 + name.length());
			int p = 0;
			if (name.endsWith("b")) {
				name = name.substring(0, name.length() - 1);
				p = 1;
			}
			if (name.endsWith("p"))
				name = name.substring(0, -1 + name.length());
			int size = Integer.parseInt(name);
			Font cfont = new Font("Helvetica", p, size);
			FontMetrics m = c.getFontMetrics(cfont);
			String vids = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\243$%^&*()-_=+[{]};:'@#~,<.>/?\\| ";
			Crc64Table.blockIndex = 855;
			// render every character of the set, then copy the collected glyph data into the slot
			for (int ix = 0; ix < 95; ix++) {
				if (!client.drawGlyph(ix, vids.charAt(ix), cfont, bold, c, m, (byte) 100, slot))
					return false;
			}
			Texture.buffers[slot] = new byte[Crc64Table.blockIndex];
			for (int k = 0; k < Crc64Table.blockIndex; k++)
				Texture.buffers[slot][k] = FontData.glyphData[k];
			if (i != 824)
				loadFont(null, -67, null, 70);
			// Each follow-up load writes into the same slot, so Texture.buffers[slot] ends up
			// holding the last load. Example: "12b" with the flag set loads "f12p", which in turn
			// loads "d12p".
			if (p == 1 && SceneRenderer.enabledFlags[slot]) {
				SceneRenderer.enabledFlags[slot] = false;
				if (!loadFont(c, 824, (new StringBuilder()).append("f").append(size).append("p").toString(), slot))
					return false;
			}
			if (rotated && !SceneRenderer.enabledFlags[slot]) {
				SceneRenderer.enabledFlags[slot] = false;
				if (!loadFont(c, i, (new StringBuilder()).append("d").append(size).append("p").toString(), slot))
					return false;
			}
			return true;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.J(" + (c != null ? "{...}" : "null") + ',' + i + ',' + (name != null ? "{...}" : "null") + ',' + slot + ')');
		}
	}
	static int xor(int i, int j) {
		try {
			return i ^ j;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.M(" + i + ',' + j + ')');
		}
	}
	/**
	 * Precedence makes this (j - key) & 0xff, e.g. j = 5 and key 10 give 251. The earlier division
	 * needs i <= 15 or i >= 119, otherwise it throws.
	 */
	final int decodeByte(int i, int j) {
		try {
			decodeCalls++;
			int k = -28 % ((67 - i) / 52);
			return j + -cipherIn.nextKeyByte((byte) -120) & 0xff;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.I(" + i + ',' + j + ')');
		}
	}
	/**
	 * As written here this always returns 0. Any i other than the checked constant first calls
	 * readFrame.
	 */
	int readUnsignedByte(int i) throws IOException {
		try {
			if (i != 1532988292)
				readFrame(null, (byte) -83);
			readByteCalls++;
			return 0;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.O(" + i + ')');
		}
	}
	void writeData(byte abyte0[], int i, int j, int k) throws IOException {
		try {
			writeDataCalls++;
			// flushIfReady passes -110, which returns here at once; values from -86 up call
			// writeHeader.
			if (k < -86)
				return;
			writeHeader((byte) 58);
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.E(" + (abyte0 != null ? "{...}" : "null") + ',' + i + ',' + j + ',' + k + ')');
		}
	}
	/**
	 * Write position starts at 3, the same value flushIfReady restores after each send.
	 */
	public PacketStream() {
		pendingLength = 0;
		idleCounter = 0;
		writePosition = 0;
		readAttempts = 0;
		timeout = 0;
		bufferSize = 5000;
		ioError = false;
		errorMessage = "";
		try {
			buffer = new Checksum(bufferSize);
			buffer.position = 3;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ba.<init>()");
		}
	}
}
