/*
 * Wraps a FileStore as a buffered random-access file, with a read cache of readSize bytes and a
 * write-behind buffer of writeSize bytes between callers and the store, both keyed to a logical
 * filePointer. Callers position with seek, then call read, readBytes or writeBytes, each of which
 * advances filePointer. Writes collect in one contiguous pending region. When a write leaves that
 * region or fills it, flushBuffer writes it to the store and copies the overlap into the read
 * cache so cached reads stay current. sourcePosition mirrors the store's own position so seeks are
 * issued only when it differs from filePointer.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URL;

final class CacheFile {

	static int callCountErr = 0;
	/**
	 * Write-behind buffer: blockBuffer[i] holds the pending byte for file offset markStart + i,
	 * for i below pendingLength.
	 */
	private byte[] blockBuffer;
	/**
	 * Logical position of the next read or write; it can run ahead of the data the store holds.
	 */
	private long filePointer;
	private FileStore source;
	static int callCountRead = 0;
	/**
	 * Together with cachedStart this describes the read window [cachedStart, cachedStart +
	 * validBytes) held in tempBuffer.
	 */
	private int validBytes;
	private long cachedStart;
	/**
	 * Where the store is believed to be positioned; it is reset to -1 after an IOException so the
	 * next access seeks again.
	 */
	private long sourcePosition;
	/**
	 * Logical length, grown by writeBytes as soon as a write passes the end, even while the bytes
	 * are still pending.
	 */
	private long length;
	/**
	 * File offset of blockBuffer[0], or -1 when nothing is pending.
	 */
	private long markStart;
	static int callCountBytes = 0;
	/**
	 * Largest store position reached by a write, starting at the store's length.
	 */
	private long highWater;
	static int callCountSeek = 0;
	static int crcTable[] = new int[0x100];
	static int callCountLength = 0;
	private int pendingLength = 0;
	static String labels[];
	static int scratch[];
	static int callCountFlush = 0;
	static int callCountFill = 0;
	/**
	 * Read cache, filled from the store by fillBuffer.
	 */
	private byte[] tempBuffer;
	static int itemMembers[];
	static int callCountFile = 0;
	static int callCountWrite = 0;
	static int poolSize;
	static int objectHeight[];

	/**
	 * Builds "trace | message" (either part alone if the other is null), prints it, and
	 * percent-encodes :, @, & and # so the text survives as a query value. When an applet is
	 * attached, it then requests clienterror.ws under the applet's code base. Any Exception raised
	 * inside is swallowed.
	 */
	static final void reportError(int dummy, String message, Throwable err) {
		boolean opcode;
		try {
			opcode = client.branchFlag;
			callCountErr++;
			try {
				String errorStr = "";
				int check = -14 % ((-17 - dummy) / 51);
				if (err != null) {
					errorStr = DebugUtil.formatStackTrace(65, err);
				}
				if (message != null) {
					if (err != null) {
						errorStr = new StringBuffer(String.valueOf(errorStr)).append(" | ").toString();
					}
					errorStr = new StringBuffer(String.valueOf(errorStr)).append(message).toString();
				}
				ErrorReporter.printError(errorStr, -1760);
				String errorStrEnc = Texture.replaceAll(errorStr, ":", "%3a", (byte) -77);
				errorStrEnc = Texture.replaceAll(errorStrEnc, "@", "%40", (byte) -119);
				errorStrEnc = Texture.replaceAll(errorStrEnc, "&", "%26", (byte) -80);
				errorStrEnc = Texture.replaceAll(errorStrEnc, "#", "%23", (byte) -69);
				if (DebugUtil.handler.applet == null) {
					return;
				}
				ServerResponse response = DebugUtil.handler.openUrl(
						1071, new URL(DebugUtil.handler.applet.getCodeBase(),
								new StringBuffer("clienterror.ws?c=").append(DebugUtil.VERSION).append("&u=")
										.append(FontData.userId).append("&v1=").append(Context.ver)
										.append("&v2=").append(Context.world).append("&e=").append(errorStrEnc)
										.toString()));
				// wait until the request has completed
				boolean checkStatus = !opcode;
				// Sleeps through NodeList.sleep until the response status leaves 0; status 1 reads
				// one byte and closes the stream, and any other nonzero status simply returns.
				while (true) {
					if (checkStatus) {
						if (response.status != 0) {
							if (response.status == 1) {
								DataInputStream input = ((DataInputStream) response.stream);
								input.read();
								input.close();
							}
							return;
						}
						checkStatus = false;
					} else {
						NodeList.sleep(0, 1L);
						checkStatus = true;
					}
				}
			} catch (Exception exception) {
			}
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		}
	}

	/**
	 * The result includes bytes still waiting in the write buffer.
	 */
	final long getLength(int dummy) {
		try {
			if (dummy > -125) {
				scratch = null;
			}
			callCountLength++;
			return length;
		} catch (RuntimeException runtimeException) {
			throw Errors
					.wrapError(runtimeException, new StringBuffer().append("ia.E(").append(dummy).append(')')
							.toString());
		}
	}

	/**
	 * Used with 255 to turn a signed byte value into an index from 0 to 255.
	 */
	static int bitAnd(int and1, int and2) {
		try {
			return and1 & and2;
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("ia.D(").append(and1).append(',').append(and2).append(')').toString());
		}
	}

	/**
	 * Refills the read cache from filePointer: it seeks the store if needed, then reads until
	 * tempBuffer is full or a read returns -1, so validBytes is short only at end of file.
	 */
	private final void fillBuffer(int dummy) throws IOException {
		try {
			boolean opcode = client.branchFlag;
			validBytes = 0;
			callCountFill++;
			// ~a != ~b is the same test as a != b.
			if (~sourcePosition != ~filePointer) {
				source.seek(true, filePointer);
				sourcePosition = filePointer;
			}
			cachedStart = filePointer;
			boolean checkSpace = !opcode;
			while (true) {
				if (checkSpace) {
					if (tempBuffer.length > validBytes) {
						checkSpace = false;
						continue;
					}
				} else {
					int fill = tempBuffer.length - validBytes;
					// ~fill < -200000001 means fill > 200000000, so a single read never asks for
					// more than that.
					if (~fill < -200000001) {
						fill = 200000000;
					}
					int count = source.read(tempBuffer, (byte) 125, fill, validBytes);
					// ~count != 0 means count != -1; a read of 0 bytes loops again.
					if (~count != 0) {
						sourcePosition += count;
						validBytes += count;
						checkSpace = true;
						continue;
					}
				}
				break;
			}
			if (dummy != 11415) {
				blockBuffer = null;
			}
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("ia.H(").append(dummy).append(')').toString());
		}
	}

	final void seek(byte dummy, long position) throws IOException {
		try {
			callCountSeek++;
			// ~position > -1 means position < 0.
			if (~position > -1L) {
				throw new IOException(new StringBuffer().append("Invalid seek to ").append(position).append(" in file ")
						.append(getFile(-19996)).toString());
			}
			if (dummy != -39) {
				return;
			}
			// Only the logical pointer moves; the store is seeked lazily by the next read, write
			// or fill.
			filePointer = position;
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("ia.I(").append(dummy).append(',').append(position).append(')').toString());
		}
	}

	private final File getFile(int dummy) {
		try {
			callCountFile++;
			if (dummy != -19996) {
				return null;
			}
			return source.getFile(1);
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("ia.B(").append(dummy).append(')').toString());
		}
	}

	/**
	 * Fills the whole array from filePointer; readBytes throws EOFException if the file ends
	 * first.
	 */
	final void read(byte dummy, byte[] data) throws IOException {
		try {
			int check = -5 % ((dummy - -26) / 52);
			readBytes(25962, data, data.length, 0);
			callCountBytes++;
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException, new StringBuffer().append("ia.F(").append(dummy).append(',')
					.append(data != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Writes length bytes of data from offset at filePointer. A small write goes into the pending
	 * buffer, and a write that runs past the buffer's capacity first fills it and flushes. A write
	 * longer than blockBuffer goes straight to the store and patches the read cache.
	 */
	final void writeBytes(int offset, int length, byte[] data, int dummy) throws IOException {
		boolean opcode;
		try {
			opcode = client.branchFlag;
			callCountWrite++;
			try {
				if ((filePointer + (long) length) > this.length) {
					this.length = length + filePointer;
				}
				if (dummy != -10846) {
					getFile(96);
				}
				// flush when the write position is outside the buffered region
				if (markStart != -1L) {
					// ~a < ~b means a > b, so this flushes when the write starts before the
					// pending region or after its end with a gap, keeping the region contiguous;
					// with markStart 100 and pendingLength 10, a write at 110 appends but one at
					// 120 flushes.
					if (~markStart < ~filePointer || ~filePointer < ~(markStart + pendingLength)) {
						flushBuffer(-118);
					}
				}
				if (~markStart != 0L) {
					// For example, with markStart 100, a 64-byte buffer, filePointer 150 and
					// length 30, 14 bytes fill the buffer, it is flushed, and 16 bytes continue
					// from 164.
					if (filePointer - -length > blockBuffer.length + markStart) {
						int count = (int) (blockBuffer.length + markStart - filePointer);
						ArrayUtil.copy(data, offset, blockBuffer, (int) (-markStart + filePointer), count);
						filePointer += count;
						offset += count;
						length -= count;
						pendingLength = blockBuffer.length;
						flushBuffer(-123);
					}
				}
				// ~length < ~blockBuffer.length means length > blockBuffer.length.
				if (~length < ~blockBuffer.length) {
					if (~sourcePosition != ~filePointer) {
						source.seek(true, filePointer);
						sourcePosition = filePointer;
					}
					source.write(data, length, offset, (byte) -117);
					sourcePosition += length;
					if (highWater < sourcePosition) {
						highWater = sourcePosition;
					}
					// update the part of the read buffer that was overwritten
					long start = -1;
					findStart: {
						// Start of the overlap between the written range and the read window: the
						// write start if it lies inside the window, else the window start if it
						// lies inside the write.
						if (~filePointer <= ~cachedStart && (cachedStart + validBytes) > filePointer) {
							start = filePointer;
							if (!opcode) {
								break findStart;
							}
						}
						if (filePointer <= cachedStart && cachedStart < (length + filePointer)) {
							start = cachedStart;
						}
					}
					long end = -1;
					// The end of the overlap is the smaller of the two ends; with a window [1000,
					// 1500) and a 300-byte write at 1400, start is 1400 and end 1500, so 100 bytes
					// land at tempBuffer[400].
					if (~cachedStart <= ~(filePointer + length)
							|| (cachedStart + validBytes) < (filePointer + length)) {
						if (filePointer < (validBytes + cachedStart)
								&& cachedStart - -validBytes <= (length + filePointer)) {
							end = cachedStart + validBytes;
							if (opcode) {
								end = filePointer - -length;
							}
						}
					} else {
						end = filePointer - -length;
					}
					// ~start < 0 means start > -1, that is, an overlap was found.
					if (~start < 0L && end > start) {
						ArrayUtil.copy(data, (int) (start + offset - filePointer), tempBuffer, (int) (-cachedStart + start),
								(int) (end - start));
					}
					filePointer += length;
					return;
				}
				// ~length < -1 means length > 0; the pending region starts here if it was empty,
				// and pendingLength tracks the farthest byte written.
				if (~length < -1) {
					if (markStart == -1L) {
						markStart = filePointer;
					}
					ArrayUtil.copy(data, offset, blockBuffer, (int) (-markStart + filePointer), length);
					filePointer += length;
					if (~(-markStart + filePointer) < ~pendingLength) {
						pendingLength = (int) (-markStart + filePointer);
					}
				}
			} catch (IOException ioexception) {
				// The store position is unknown after a failure, so -1 forces a fresh seek.
				sourcePosition = -1L;
				throw ioexception;
			}
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("ia.C(").append(offset).append(',').append(length).append(',')
							.append(data != null ? "{...}" : "null").append(',').append(dummy).append(')').toString());
		}
	}

	/**
	 * Writes the pending bytes to the store at markStart and raises highWater. It then copies any
	 * overlap into the read cache using the same start and end rules as writeBytes, and empties
	 * the pending region.
	 */
	private final void flushBuffer(int dummy) throws IOException {
		try {
			boolean opcode = client.branchFlag;
			// ~markStart != 0 means markStart != -1.
			if (~markStart != 0L) {
				if (sourcePosition != markStart) {
					source.seek(true, markStart);
					sourcePosition = markStart;
				}
				source.write(blockBuffer, pendingLength, 0, (byte) -116);
				sourcePosition += pendingLength;
				if (~sourcePosition < ~highWater) {
					highWater = sourcePosition;
				}
				// update the part of the read buffer that was written out
				long start = -1L;
				if (~markStart > ~cachedStart
						|| (cachedStart - -validBytes) <= markStart) {
					if (cachedStart >= markStart
							&& ~(markStart + pendingLength) < ~cachedStart) {
						start = cachedStart;
						if (opcode) {
							start = markStart;
						}
					}
				} else {
					start = markStart;
				}
				long end = -1L;
				if (cachedStart >= (pendingLength + markStart)
						|| ~(pendingLength + markStart) < ~(validBytes + cachedStart)) {
					if ((cachedStart + validBytes) > markStart
							&& (markStart + pendingLength) >= (cachedStart + validBytes)) {
						end = cachedStart + validBytes;
						if (opcode) {
							end = pendingLength + markStart;
						}
					}
				} else {
					end = pendingLength + markStart;
				}
				if (~start < 0L && ~end < ~start) {
					ArrayUtil.copy(blockBuffer, (int) (-markStart + start), tempBuffer, (int) (start + -cachedStart),
							(int) (end + -start));
				}
				// Both are reset together so that -1 keeps meaning the buffer is empty.
				pendingLength = 0;
				markStart = -1L;
			}
			int check = -125 % ((-77 - dummy) / 38);
			callCountFlush++;
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("ia.G(").append(dummy).append(')').toString());
		}
	}

	/**
	 * length is the byte count. Sources are taken in order: pending writes, read cache, store,
	 * then pending writes again for overlap.
	 */
	final void readBytes(int dummy, byte[] data, int length, int dataOffset) throws IOException {
		boolean opcode;
		try {
			opcode = client.branchFlag;
			callCountRead++;
			try {
				// The exception carries the overshoot: a 10-byte array with offset 4 and length 8
				// gives 2.
				if (data.length < dataOffset + length) {
					throw new ArrayIndexOutOfBoundsException(dataOffset + (length + -data.length));
				}
				// The last test is markStart + pendingLength >= filePointer + length, so the whole
				// request lies inside pending data and is served from blockBuffer alone.
				if (~markStart != 0L && filePointer >= markStart
						&& ~(markStart + pendingLength) <= ~(filePointer - -length)) {
					ArrayUtil.copy(blockBuffer, (int) (filePointer + -markStart), data, dataOffset, length);
					filePointer += length;
					return;
				}
				// The original position, offset and length are kept for the final overlap step.
				long contentLength = filePointer;
				int offset = dataOffset;
				int restLength = length;
				if (dummy != 25962) {
					reportError(-87, null, null);
				}
				// Serves the leading part from the read cache; with cachedStart 1000, validBytes
				// 500, filePointer 1200 and length 100, count is 300 capped to 100.
				if (~cachedStart >= ~filePointer && (cachedStart + validBytes) > filePointer) {
					int count = (int) (validBytes - (filePointer + -cachedStart));
					if (~count < ~length) {
						count = length;
					}
					ArrayUtil.copy(tempBuffer, (int) (filePointer - cachedStart), data, dataOffset, count);
					filePointer += count;
					dataOffset += count;
					length -= count;
				}
				readSource: {
					// large reads go straight to the underlying file
					if (tempBuffer.length < length) {
						source.seek(true, filePointer);
						sourcePosition = filePointer;
						boolean checkRemaining = !opcode;
						while (true) {
							if (checkRemaining) {
								if (length > 0) {
									checkRemaining = false;
									continue;
								}
							} else {
								int count = source.read(data, (byte) 87, length, dataOffset);
								// A read returning -1 ends the loop and leaves the shortfall in
								// length.
								if (~count != 0) {
									filePointer += count;
									length -= count;
									sourcePosition += count;
									dataOffset += count;
									checkRemaining = true;
									continue;
								}
							}
							break;
						}
						if (!opcode) {
							break readSource;
						}
					}
					// 25962 - 14547 gives 11415, the only value for which fillBuffer keeps
					// blockBuffer.
					if (~length < -1) {
						fillBuffer(dummy - 14547);
						int fillBytes = length;
						// The copy is clamped to what the fill produced. A short fill leaves
						// length > 0 for the EOF check.
						if (~validBytes > ~fillBytes) {
							fillBytes = validBytes;
						}
						ArrayUtil.copy(tempBuffer, 0, data, dataOffset, fillBytes);
						filePointer += fillBytes;
						length -= fillBytes;
						dataOffset += fillBytes;
					}
				}
				if (~markStart != 0L) {
					// zero the gap before the pending write region
					if (~markStart < ~filePointer && length > 0) {
						int toFill = dataOffset - -(int) (-filePointer + markStart);
						boolean checkEnd = true;
						if (toFill > length + dataOffset) {
							toFill = length + dataOffset;
							checkEnd = !opcode;
						}
						while (true) {
							if (checkEnd) {
								if (dataOffset >= toFill) {
									break;
								}
								checkEnd = false;
							} else {
								length--;
								data[dataOffset++] = (byte) 0;
								filePointer++;
								checkEnd = true;
							}
						}
					}
					// take the overlapping part from the pending write buffer
					long start = -1L;
					findStart: {
						// Start of the overlap between the original request and the pending
						// region: markStart if the region starts inside the request, else the
						// request start if it lies inside the region.
						if (~contentLength >= ~markStart && ~(contentLength + restLength) < ~markStart) {
							start = markStart;
							if (!opcode) {
								break findStart;
							}
						}
						if (~markStart >= ~contentLength && ~contentLength > ~(markStart + pendingLength)) {
							start = contentLength;
						}
					}
					long end = -1;
					// The end of the overlap is the smaller of the request end and the pending
					// end.
					if (~contentLength <= ~(markStart + pendingLength)
							|| ~(pendingLength + markStart) < ~(contentLength + restLength)) {
						if (~markStart > ~(contentLength + restLength)
								&& ~(markStart - -pendingLength) <= ~(contentLength - -restLength)) {
							end = contentLength + restLength;
							if (opcode) {
								end = markStart - -pendingLength;
							}
						}
					} else {
						end = markStart - -pendingLength;
					}
					// Pending bytes are newer than the store, so they overwrite what was copied
					// there. If they reach past filePointer, the pointer moves to end and length
					// shrinks to match.
					if (start > -1L && start < end) {
						ArrayUtil.copy(blockBuffer, (int) (start + -markStart), data, offset - -(int) (-contentLength + start),
								(int) (end - start));
						if (filePointer < end) {
							length -= end + -filePointer;
							filePointer = end;
						}
					}
				}
			} catch (IOException ioexception) {
				sourcePosition = -1L;
				throw ioexception;
			}
			// ~length < -1 means length > 0, so the file ended before the request was met.
			if (~length < -1) {
				throw new EOFException();
			}
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException,
					new StringBuffer().append("ia.J(").append(dummy).append(',').append(data != null ? "{...}" : "null")
							.append(',').append(length).append(',').append(dataOffset).append(')').toString());
		}
	}

	static {
		// Fills crcTable with the standard reflected CRC-32 lookup values for polynomial
		// 0xedb88320, one entry per byte value.
		for (int i = 0; i < 256; i++) {
			int j = i;
			for (int k = 0; k < 8; k++) {
				if ((j & 1) == 1) {
					j = j >>> 1 ^ 0xedb88320;
				} else {
					j >>>= 1;
				}
			}
			crcTable[i] = j;
		}
		poolSize = 0;
	}

	/**
	 * length and highWater start at the store's length; markStart and cachedStart are -1, so there
	 * is no pending region or read window until the first write or fill.
	 */
	CacheFile(FileStore store, int readSize, int writeSize) throws IOException {
		markStart = -1L;
		cachedStart = -1L;
		try {
			source = store;
			length = highWater = source.getLength((byte) 104);
			blockBuffer = new byte[writeSize];
			tempBuffer = new byte[readSize];
			filePointer = 0L;
		} catch (RuntimeException runtimeException) {
			throw Errors.wrapError(runtimeException, new StringBuffer().append("ia.<init>(")
					.append(store != null ? "{...}" : "null").append(',').append(readSize).append(',').append(writeSize)
					.append(')').toString());
		}
	}
}
