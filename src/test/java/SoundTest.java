/*
 * Exercises the audio output path. FileLoader.createRenderer returns a SoundLine when the system
 * supports a 22050 Hz, 16-bit mono line, and a ChannelOutput otherwise. A BufferStream set as its
 * source holds chunks, and update mixes one block and sends it. ArraySorter.sampleRate,
 * Config2.mixerSetting and PacketBuffer.mixerThread are static, so they are reset before each
 * test. Any mixer thread that createRenderer started is stopped afterwards, so it cannot outlive
 * its test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.io.File;
import java.lang.reflect.Field;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundTest {
    /**
     * Each test gets a fresh directory, which is handed to its Context.
     */
    @TempDir
    File cache;
    Context context;
    Canvas canvas = new Canvas();

    @BeforeEach
    void setUp() {
        // Some tests change these statics (one sets the sample rate to 0), so each test starts
        // from the same values.
        ArraySorter.sampleRate = 22050;
        Config2.mixerSetting = 0;
        PacketBuffer.mixerThread = null;
        context = new Context(null, cache);
    }

    @AfterEach
    void stopMixer() throws Exception {
        // Clears the shared field first, then asks the thread to stop. It waits up to 500 × 10 ms
        // = 5 s for active to drop, so a running mixer does not reach into the next test.
        ArraySorter sorter = PacketBuffer.mixerThread;
        PacketBuffer.mixerThread = null;
        if (sorter != null) {
            sorter.stopRequested = true;
            for (int i = 0; i < 500 && sorter.active; i++) Thread.sleep(10);
        }
    }

    /**
     * Decides which output class createRenderer should return on this machine.
     */
    static boolean lineOpens() {
        AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
        return AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, format));
    }

    /** Sample i of the last block the output sent: SoundLine's 16-bit little-endian bytes, else the device's channel 0. */
    int sent(AudioOutput out, int i) throws Exception {
        if (!(out instanceof SoundLine)) return context.getDispatcher(0).samples[0][i];
        // buffer3 is private, so it is read through reflection.
        Field field = SoundLine.class.getDeclaredField("buffer3");
        field.setAccessible(true);
        byte[] bytes = (byte[]) field.get(out);
        // The high byte is shifted into bits 16–23 with its sign, and the low byte goes unsigned
        // into bits 8–15. A signed 8-bit value b that was sent as the 16-bit sample b × 256
        // therefore reads back as b << 16, which matches the expectations.
        return bytes[2 * i + 1] << 16 | (bytes[2 * i] & 0xff) << 8;
    }

    BufferStream source(AudioOutput out) {
        BufferStream stream = new BufferStream();
        out.setSource(27647, stream);
        return stream;
    }

    @Test
    void chunkSamplesReachTheDevice() throws Exception {
        AudioOutput out = FileLoader.createRenderer(100, canvas, 0, 95, context);
        assertEquals(lineOpens() ? SoundLine.class : ChannelOutput.class, out.getClass());
        BufferStream stream = source(out);
        byte[] data = new byte[300];
        // Each index gets its own value, (byte) (i × 7 − 100), so a sample read from the wrong
        // offset fails.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 - 100);
        stream.addChunk(new Chunk(0, data, 50, 250), 10, 200);
        // size 100 is raised to 256: one 256-sample block is mixed and sent, the 200 samples data[60..260) then silence
        out.update(107);
        assertNull(stream.firstChild(), "a played chunk leaves the mixer");
        for (int i = 0; i < 256; i++) assertEquals(i < 200 ? data[60 + i] << 16 : 0, sent(out, i), "sample " + i);
    }

    @Test
    void voicesPastTheMixCapacitySkip() throws Exception {
        AudioOutput out = FileLoader.createRenderer(256, canvas, 0, 95, context);
        BufferStream stream = source(out);
        Chunk chunk = new Chunk(0, new byte[] { 1, 1 }, 0, 2);
        // Forty voices of the same one-sample chunk of value 1 are queued. Sample 0 then holds the
        // sum of the voices that were actually mixed.
        for (int i = 0; i < 40; i++) stream.addChunk(chunk, 0, 2);
        out.update(107);
        assertEquals(32 << 16, sent(out, 0), "AudioOutput's capacity of 32 voices");
        assertNull(stream.firstChild(), "skipped voices end too");
    }

    @Test
    void mixerThreadRunsUntilTheLastOutputResets() throws Exception {
        // With mixerSetting 5, createRenderer starts PacketBuffer.mixerThread and places each
        // output in the thread's channels at the given slot.
        Config2.mixerSetting = 5;
        AudioOutput first = FileLoader.createRenderer(256, canvas, 0, 95, context);
        ArraySorter sorter = PacketBuffer.mixerThread;
        assertNotNull(sorter);
        assertSame(first, sorter.channels[0]);
        AudioOutput second = FileLoader.createRenderer(256, canvas, 1, 95, context);
        assertSame(sorter, PacketBuffer.mixerThread, "one thread for both slots");
        assertSame(second, sorter.channels[1]);

        // an occupied slot: both outputs are refused, and a bare AudioOutput registered nowhere is returned
        AudioOutput refused = FileLoader.createRenderer(256, canvas, 1, 95, context);
        assertEquals(AudioOutput.class, refused.getClass());
        assertSame(second, sorter.channels[1]);

        // Only a ChannelOutput writes somewhere the test can read. The test waits up to 5 s for
        // the dispatcher's sampleCount[1] to rise.
        if (first instanceof ChannelOutput) {
            Dispatcher device = context.getDispatcher(0);
            for (int i = 0; i < 500 && device.sampleCount[1] == 0; i++) Thread.sleep(10);
            assertTrue(device.sampleCount[1] > 0, "the thread mixes into slot 1's channel");
        }
        for (int i = 0; i < 500 && !sorter.active; i++) Thread.sleep(10);
        assertTrue(sorter.active);
        // reset empties only this output's slot. The thread keeps running while another slot is
        // still filled.
        first.reset((byte) 100);
        assertNull(sorter.channels[0]);
        assertSame(sorter, PacketBuffer.mixerThread, "slot 1 still holds an output");
        assertTrue(sorter.active);
        second.reset((byte) 100);
        assertNull(PacketBuffer.mixerThread);
        assertFalse(sorter.active, "reset returns once the thread has stopped");
    }

    @Test
    void badSlotsAndZeroRateAreRefused() {
        // Slots -1 and 2 fall outside the two channels. Each fails with an
        // IllegalArgumentException carried as the cause of a ChainedException.
        for (int slot : new int[] { -1, 2 }) {
            ChainedException e = assertThrows(ChainedException.class, () -> FileLoader.createRenderer(256, canvas, slot, 95, context));
            assertInstanceOf(IllegalArgumentException.class, e.cause);
        }
        // A zero sample rate is refused the same way, with IllegalStateException as the cause.
        ArraySorter.sampleRate = 0;
        ChainedException e = assertThrows(ChainedException.class, () -> FileLoader.createRenderer(256, canvas, 0, 95, context));
        assertInstanceOf(IllegalStateException.class, e.cause);
    }
}
