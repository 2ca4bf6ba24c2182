/*
 * Plays 16-bit PCM through a javax.sound SourceDataLine. setComponent builds the format and byte
 * buffer, setSize then opens and starts a line sized in frames, onFlush converts the inherited
 * buffer's 256 frames to bytes and writes them, getPos reports frames still queued, and release
 * closes the line. PacketBuffer.stereo is read in each method, while buffer3's size is fixed from
 * its value at setComponent time.
 */
import java.awt.Component;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

final class SoundLine extends AudioOutput {
	final void setComponent(Component component) {
		try {
			Mixer.Info[] mixerinfo = AudioSystem.getMixerInfo();
			if (mixerinfo != null) {
				for (Mixer.Info info : mixerinfo) {
					if (info != null) {
						String name = info.getName();
						if (null != name
								&& ~name.toLowerCase().indexOf("soundmax") <= -1) {
						}
					}
				}
			}
			// The format is 16-bit signed little-endian PCM at ArraySorter.sampleRate samples per
			// second, with two channels when PacketBuffer.stereo is set.
			format = new AudioFormat(ArraySorter.sampleRate, 16,
					!PacketBuffer.stereo ? 1 : 2, true, false);
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
		// Two bytes per sample for 256 frames: 512 bytes mono, 1024 stereo, exactly what onFlush
		// writes.
		buffer3 = new byte[256 << (!PacketBuffer.stereo ? 1 : 2)];
	}

	final void setSize(int size) throws LineUnavailableException {
		try {
			// The buffer is size frames in bytes, e.g. 2048 stereo frames ask for 8192; the line
			// class is looked up once and cached.
			line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(
					null == lineClass ? lineClass = loadClass(
							"javax.sound.sampled.SourceDataLine") : lineClass,
					format, size << (PacketBuffer.stereo ? 2 : 1)));
			line.open();
			line.start();
			pendingFrames = size;
		} catch (LineUnavailableException lineunavailableexception) {
			if (1 == BitUtils.bitCount(false, size)) {
				line = null;
				throw lineunavailableexception;
			}
			setSize(MapBuilder.roundUpToPowerOfTwo(5109, size));
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	final void release() {
		try {
			if (line != null) {
				line.close();
				line = null;
			}
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	final void onFlush() {
		int count = 256;
		if (PacketBuffer.stereo) {
			count <<= 1;
		}
		for (int index = 0; index < count; index++) {
			int sample = buffer[index];
			// Adding 2^23 maps the 24-bit range into 0..0xFFFFFF, so a set top-byte bit means
			// overflow; the sign then picks 8388607 or -8388608.
			if (0 != (sample + 8388608 & 0xff000000)) {
				sample = sample >> 31 ^ 0x7fffff;
			}
			buffer3[index * 2] = (byte) (sample >> 8);
			buffer3[index * 2 + 1] = (byte) (sample >> 16);
		}
		line.write(buffer3, 0, count << 1);
	}

	final int getPos() {
		try {
			// available() gives free bytes, turned into frames; 2048 stereo frames with 4096 bytes
			// free leave 1024 queued.
			return pendingFrames
					- (line.available() >> (PacketBuffer.stereo ? 2 : 1));
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	private SourceDataLine line;
	private byte[] buffer3;
	private AudioFormat format;
	private int pendingFrames;
	static Class lineClass;

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
		}
	}
}
