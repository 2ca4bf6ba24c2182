/*
 * Carries bytes over a connected Socket: reads block on the calling thread until the requested
 * bytes arrive, while writes are copied into a 5000-byte ring buffer that the run loop sends to
 * the output stream. writeData advances writePos under this object's monitor and notifies; run
 * waits on the same monitor while nothing is queued, then sends a chunk and advances readPos.
 * close marks the object closed so later reads and writes do nothing, closes the streams and
 * socket, and sets finished, which run checks before and after each wait. drawTexturedSpan is a
 * static span rasterizer that uses none of the stream fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class BufferedSocketStream extends PacketStream implements Runnable {
	static String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00A3$%^&*()-_=+[{]};:'@#~,<.>/?\\| ";
	static int[] gradientTable;
	private InputStream inputStream;
	/**
	 * Starts at 226; readUnsignedByte sets it to -77 whenever its dummy is not 1532988292.
	 */
	static int lastStatus = 226;
	static int runCount;
	static int readByteCount;
	private boolean closed;
	/**
	 * Send queue of 5000 bytes used circularly: writeData stores at writePos and run sends from
	 * readPos, treating writePos == readPos as nothing pending. It is allocated by the first
	 * writeData that gets past its checks.
	 */
	private byte[] ringBuffer;
	private Socket socket;
	private int readPos;
	static int paletteTable[];
	private byte singleByte[];
	private boolean finished;
	private int writePos;
	static int[] pixelTable;
	static int[] shadeTable;
	private OutputStream outputStream;
	static int availableCount;
	static int[] sampleTable;
	static String[] stringTable = new String[100];

	/**
	 * finished stays true unless both streams are obtained, so a failing getInputStream or
	 * getOutputStream leaves the object marked finished; owner.startDaemon receives this Runnable
	 * only after the streams are set.
	 */
	BufferedSocketStream(Socket socket, Component2 owner) throws IOException {
		closed = false;
		readPos = 0;
		singleByte = new byte[1];
		writePos = 0;
		finished = true;
		try {
			this.socket = socket;
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			finished = false;
			owner.startDaemon((byte) 126, this);
			return;
		} catch(RuntimeException ex) {
			throw Errors.wrapError(ex, "k.<init>("
					+ (socket != null ? "{...}": "null") + ','
					+ (owner != null ? "{...}": "null") + ')');
		}
	}


	final void close(int i) {
		try {
			super.close(109);
			closeCount++;
			closed = true;
			// Input stream, output stream and socket close in that order; an IOException from one
			// skips the rest and is only printed.
			try {
				if(inputStream != null)
					inputStream.close();
				if(outputStream != null)
					outputStream.close();
				if(socket != null)
					socket.close();
			} catch(IOException exception) {
				System.out.println("Error closing stream");
			}
			finished = true;
			synchronized(this) {
				// Only i above 102 wakes the writer and drops the ring buffer. readFully passes
				// -108, which closes without doing either.
				if(i <= 102)
					return;
				notify();
			}
			ringBuffer = null;
			return;
		} catch(RuntimeException ex) {
			throw Errors.wrapError(ex, "k.R(" + i + ')');
		}
	}

	/**
	 * Reads exactly bufferLength bytes into dest from destOffset, blocking until they arrive. Any
	 * dummy other than 270313255 closes the stream first, so the call returns with dest
	 * untouched.
	 */
	final void readFully(int bufferLength, byte[] dest, int destOffset,
			int dummy) throws IOException {
		try {
			readCount++;
			if(dummy != 270313255)
				close(-108);
			if(closed)
				return;
			int sum = 0;
			// Each read may deliver fewer bytes than asked, so reading continues at destOffset +
			// sum for the remaining bufferLength - sum bytes; asking for 10 and getting 6 then 4
			// ends after two reads. A bufferLength of 0 or less reads nothing.
			for(/**/; bufferLength > sum; /**/) {
				int count = inputStream.read(dest, destOffset + sum,
						bufferLength + -sum);
				// At least one byte is always requested here, so a count of 0 or less means end of
				// stream and leaves dest partly filled.
				if(count <= 0)
					throw new IOException("EOF");
				sum += count;
			}
		} catch(RuntimeException ex) {
			throw Errors.wrapError(ex,
					"k.C(" + bufferLength + ',' + (dest != null ? "{...}":
						"null") + ',' + destOffset + ',' + dummy + ')');
		}
	}

	/**
	 * Queues length bytes from data[offset] for the writer thread. Only a dummy below -86 does
	 * anything; otherwise, or once closed, the bytes are dropped silently.
	 */
	final void writeData(byte[] data,
			int length, int offset, int dummy) throws IOException {
		try {
			writeCount++;
			if(closed || dummy >= -86)
				return;
			if(ringBuffer == null)
				ringBuffer = new byte[5000];
			synchronized(this) {
					int i = 0;
				for(/**/; i < length; /**/) {
					ringBuffer[writePos] = data[i + offset];
					writePos = (1 + writePos) % 5000;
					// The check fires only when writePos lands exactly 4900 slots ahead of
					// readPos: with readPos 0, storing the byte at index 4899 moves writePos to
					// 4900 and throws. Bytes already stored by this call stay queued, but no
					// notify is sent.
					if(writePos == (4900 + readPos) % 5000)
						throw new IOException("buffer overflow");
					i++;
				}
				notify();
			}
		} catch(RuntimeException ex) {
			throw Errors.wrapError(ex, "k.E("
					+ (data != null ? "{...}": "null") + ',' + length + ','
					+ offset + ',' + dummy + ')');
		}
	}

	final int readUnsignedByte(int dummy) throws IOException {
		try {
			readByteCount++;
			if(closed)
				return 0;
			readFully(1, singleByte, 0, 270313255);
			// This check follows the read, so a wrong dummy still consumes the byte.
			if(dummy != 1532988292)
				lastStatus = -77;
			return singleByte[0] & 0xff;
		} catch(RuntimeException ex) {
			throw Errors.wrapError(ex, "k.O(" + dummy + ')');
		}
	}

	/**
	 * Returns the number of bytes readable without blocking, or 0 once closed. Any dummy other
	 * than -1871691007 returns 102 without touching the stream.
	 */
	final int available(int dummy) throws IOException {
		try {
			if(dummy != -1871691007)
				return 102;
			availableCount++;
			if(closed)
				return 0;
			return inputStream.available();
		} catch(RuntimeException ex) {
			throw Errors.wrapError(ex, "k.H(" + dummy + ')');
		}
	}

	/**
	 * Draws count pixels of a textured span into pixels from dstPos. uNum/depth and vNum/depth,
	 * shifted left 7, give u and v: the texel column is u >> 7 and the row offset is v & 16256,
	 * row times 128. They are recomputed every 16 pixels after stepping uNum, vNum and depth, with
	 * linear steps between. Bits 21-22 of shade select one of four 16384-entry blocks of textures,
	 * bits from 23 up give the right shift applied to the texel, and shade advances by shadeStep
	 * every 4 pixels.
	 */
	static final void drawTexturedSpan(int uNumStep, int dstPos, int check,
			int vNumStep, int depth, int shadeStep, int v, int uNum,
			int shade, int vNum, int[] textures, int[] pixels, int count,
			int depthStep, int u) {
		try {
			drawCount++;
			if(~count >= -1)
				return;
			int nextU = 0;
			int nextV = 0;
			int shift = 0;
			if(depth != 0) {
				v = vNum / depth << -1576329401;
				u = uNum / depth << 902029959;
			}

			depth += depthStep;
			uNum += uNumStep;
			vNum += vNumStep;
			// u is clamped to 0-16256, column 0-127 after >> 7; v is not clamped and is instead
			// masked with 16256 at every lookup.
			if(u < 0) {
				u = 0;
			} else if(u > 16256) {
				u = 16256;
			}
			if(~depth != -1) {
				nextV = vNum / depth << -318094489;
				nextU = uNum / depth << 1135586567;
			}
			if(nextU < 0) {
				nextU = 0;
			} else if(nextU > 16256) {
				nextU = 16256;
			}
			if(check != 6291456)
				return;

			// These shifts reduce to >> 4: u and v move a sixteenth of the way to the next exact
			// sample per pixel, and blocks is count / 16, so count 37 gives 2 blocks and 5
			// leftover pixels.
			int vStep = nextV + -v >> -1538812348;
			int uStep = nextU - u >> 1174057828;
			int blocks = count >> 2083214852;
			// Blocks of 16 pixels, with the shade re-read every 4 pixels
			while(blocks > 0) {
				u += 0x600000 & shade;
				int shiftA = shade >> 2114619511;
				// pixels[dstPos] is indexed before pixels[dstPos++] is read, so each pixel is read
				// and rewritten in place before dstPos advances; the result is the shifted texel
				// plus the old pixel with every channel halved.
				pixels[dstPos] = (textures[(u >> 1981694151) + CacheFile.bitAnd(v, 16256)] >>> shiftA)
						- -CacheFile.bitAnd(8355711, pixels[dstPos++] >> -303131839);
				shade += shadeStep;
				v += vStep;
				u += uStep;
				pixels[dstPos] = CacheFile.bitAnd(8355711, pixels[dstPos++] >> -1480032479)
						+ (textures[CacheFile.bitAnd(v, 16256) - -(u >> 887011527)] >>> shiftA);
				v += vStep;
				u += uStep;
				pixels[dstPos] = (CacheFile.bitAnd(pixels[dstPos++], 16711423) >> 1171307649)
						+ (textures[(u >> 270313255) + CacheFile.bitAnd(16256, v)] >>> shiftA);
				v += vStep;
				u += uStep;
				pixels[dstPos] = (textures[CacheFile.bitAnd(v, 16256) + (u >> 235742215)] >>> shiftA)
						+ CacheFile.bitAnd(pixels[dstPos++] >> 1004903297, 8355711);
				v += vStep;
				// Every fourth pixel u keeps its low 14 bits after stepping and takes the current
				// shade's block bits again, and a new shift is read, so shading changes in 4-pixel
				// steps.
				u = (shade & 0x600000) + (u + uStep & 0x3fff);
				int shiftB = shade >> 319511031;
				pixels[dstPos] = (textures[CacheFile.bitAnd(16256, v) + (u >> -307011641)] >>> shiftB)
						- -(CacheFile.bitAnd(pixels[dstPos++], 16711422) >> 1551022305);
				shade += shadeStep;
				v += vStep;
				u += uStep;
				pixels[dstPos] = (textures[(u >> -718077401) + CacheFile.bitAnd(v, 16256)] >>> shiftB)
						+ (CacheFile.bitAnd(pixels[dstPos++], 16711422) >> -94063391);
				u += uStep;
				v += vStep;
				pixels[dstPos] = (textures[(u >> 1384275431) + CacheFile.bitAnd(16256, v)] >>> shiftB)
						+ (CacheFile.bitAnd(pixels[dstPos++], 16711422) >> -729376799);
				v += vStep;
				u += uStep;
				pixels[dstPos] = (CacheFile.bitAnd(16711422, pixels[dstPos++]) >> -1752813087)
						+ (textures[CacheFile.bitAnd(v, 16256) + (u >> 1073140711)] >>> shiftB);
				int steppedU = u + uStep;
				v += vStep;
				u = (shade & 0x600000) + (steppedU & 0x3fff);
				int shiftC = shade >> 1560205495;
				shade += shadeStep;
				pixels[dstPos] = CacheFile.bitAnd(8355711, pixels[dstPos++] >> 1469348801)
						+ (textures[(u >> -1949929657) + CacheFile.bitAnd(v, 16256)] >>> shiftC);
				u += uStep;
				v += vStep;
				pixels[dstPos] = (CacheFile.bitAnd(16711423, pixels[dstPos++]) >> -1871691007)
						+ (textures[CacheFile.bitAnd(v, 16256) - -(u >> 596047079)] >>> shiftC);
				u += uStep;
				v += vStep;
				pixels[dstPos] = (textures[(u >> 1334771591) + CacheFile.bitAnd(16256, v)] >>> shiftC)
						+ (CacheFile.bitAnd(16711422, pixels[dstPos++]) >> -1491947295);
				u += uStep;
				v += vStep;
				pixels[dstPos] = (textures[(u >> 236610887) + CacheFile.bitAnd(v, 16256)] >>> shiftC)
						- -(CacheFile.bitAnd(pixels[dstPos++], 16711422) >> -1575543679);
				int steppedU2 = u + uStep;
				v += vStep;
				u = (0x600000 & shade) + (steppedU2 & 0x3fff);
				shift = shade >> -1678122857;
				shade += shadeStep;
				pixels[dstPos] = (textures[(u >> 499819591) + CacheFile.bitAnd(16256, v)] >>> shift)
						- -(CacheFile.bitAnd(pixels[dstPos++], 16711423) >> -1236662271);
				v += vStep;
				u += uStep;
				pixels[dstPos] = (CacheFile.bitAnd(pixels[dstPos++], 16711423) >> -55644575)
						+ (textures[CacheFile.bitAnd(16256, v) + (u >> 1741232071)] >>> shift);
				v += vStep;
				u += uStep;
				pixels[dstPos] = CacheFile.bitAnd(pixels[dstPos++] >> 501873825, 8355711)
						+ (textures[CacheFile.bitAnd(v, 16256) - -(u >> 365875079)] >>> shift);
				v += vStep;
				u += uStep;
				pixels[dstPos] = (CacheFile.bitAnd(16711423, pixels[dstPos++]) >> -411190591)
						+ (textures[CacheFile.bitAnd(v, 16256) - -(u >> -1574161369)] >>> shift);
				vNum += vNumStep;
				depth += depthStep;
				// After 16 pixels u and v snap to the exact values for this point, dropping
				// interpolation error, and the next pair is computed; a depth of 0 keeps the
				// previous nextU and nextV.
				v = nextV;
				u = nextU;
				uNum += uNumStep;
				if(~depth != -1) {
					nextV = vNum / depth << 1418578727;
					nextU = uNum / depth << -175897881;
				}
				if(nextU < 0) {
					nextU = 0;
				} else if(~nextU < -16257) {
					nextU = 16256;
				}
				uStep = nextU + -u >> 1932665028;
				vStep = -v + nextV >> 1532988292;
				blocks--;
			}

			// The condition is index < count & 0xf: the count % 16 pixels left after the full
			// blocks, with shade refreshed on every fourth pixel starting at the first.
			for(int index = 0; ~(count & 0xf) < ~index; index++) {
				if((index & 3) == 0) {
					u = (0x600000 & shade) + (0x3fff & u);
					shift = shade >> 1225892887;
					shade += shadeStep;
				}
				pixels[dstPos] = (CacheFile.bitAnd(pixels[dstPos++], 16711423) >> -1004090815)
						+ (textures[(u >> -1439151641) + CacheFile.bitAnd(16256, v)] >>> shift);
				v += vStep;
				u += uStep;
			}
		} catch(RuntimeException ex) {
			throw Errors.wrapError(ex, "k.V(" + uNumStep + ',' + dstPos + ',' + check
			                + ',' + vNumStep + ',' + depth + ',' + shadeStep + ',' + v + ','
			                + uNum + ',' + shade + ',' + vNum + ','
			                + (textures != null ? "{...}": "null") + ','
			                + (pixels != null ? "{...}": "null") + ',' + count
			                + ',' + depthStep + ',' + u + ')');
		}
	}

	public final void run() {
		try {
			runCount++;
			boolean writing = false;

			while(true) {
				if(writing) {
					int length;
					int start;
					synchronized(this) {
						// ~writePos == ~readPos means nothing is queued; the thread then waits on
						// this monitor for writeData or close to notify it.
						if(~writePos == ~readPos) {
							try {
								this.wait();
							} catch(InterruptedException ignored) {
								;
							}
						}

						if(finished) {
							return;
						}

						start = readPos;
						// A wrapped queue is sent as two chunks: readPos 4800 and writePos 100
						// send 200 bytes, readPos becomes 0, and the next pass sends 100.
						if(writePos < readPos) {
							length = 5000 - readPos;
						} else {
							length = writePos + -readPos;
						}
					}

					if(length > 0) {
						try {
							// Sending happens outside the monitor so writeData can keep queueing;
							// a failure sets ioError and errorMessage and the chunk is still
							// counted as sent.
							outputStream.write(ringBuffer, start, length);
						} catch(IOException ex) {
							ioError = true;
							errorMessage = "Twriter:" + ex;
						}

						readPos = (readPos + length) % 5000;

						try {
							if(writePos == readPos) {
								outputStream.flush();
							}
						} catch(IOException ex) {
							writing = false;
							ioError = true;
							errorMessage = "Twriter:" + ex;
							continue;
						}
					}

					writing = false;
				} else {
					if(finished) {
						return;
					}

					writing = true;
				}
			}
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "k.run("
				+ ')');
		}
	}

	static int closeCount;
	static int readCount;

	static int drawCount;

	static int writeCount;
}
