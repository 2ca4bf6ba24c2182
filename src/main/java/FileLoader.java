/*
 * Static helpers that download a URL to a byte array by polling a UrlDownload, create an
 * AudioOutput through a fallback chain, post an ActionEvent to a Context's queue once the queue
 * quiets, and test for ASCII word characters. The renderer paths share PacketBuffer.mixerThread.
 * The first call that finds it null while mixerSetting is above 0 creates and starts it, and each
 * registered output then claims a channel slot in it. Every method passes a RuntimeException to
 * Errors.wrapError together with its arguments, showing non-null objects as {...}.
 */
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

final class FileLoader {
    static int rendererCount;

    static final byte[] downloadBytes(byte tag, URL url, boolean reportProgress) throws IOException {
        boolean flowFlag = client.flowFlag;
        try {
            loadCount++;
            UrlDownload loader = new UrlDownload(ContentNode.pending, url, 2000000);
            // Only tags below -27 go on to wait; any other tag returns null right after the
            // UrlDownload is built.
            if (tag >= -27) {
                return null;
            }
            int waiting;
            // With progress reporting and flowFlag both set, the loop begins with a sleep instead
            // of a check; otherwise it checks first.
            if (reportProgress) {
                PacketBuffer.showProgress(0, "", -121);
                if (flowFlag) {
                    waiting = 0;
                } else {
                    waiting = 1;
                }
            } else {
                waiting = 1;
            }
            while (true) {
                // The loop polls isDone, calling sleep(0, 50) between checks. It runs until
                // the download finishes, with no limit of its own.
                if (waiting != 0) {
                    if (loader.isDone(false)) {
                        PacketBuffer packet = loader.getResult(false);
                        // A finished download with no PacketBuffer result becomes an IOException,
                        // and the progress display is left short of 100.
                        if (packet == null) {
                            throw new IOException("Couldn't download file");
                        }
                        if (reportProgress) {
                            PacketBuffer.showProgress(100, "", -37);
                        }
                        // Progress 100 is shown before the finished PacketBuffer is turned into
                        // bytes with toByteArray(0).
                        return packet.toByteArray(0);
                    }
                    waiting = 0;
                    continue;
                }
                NodeList.sleep(0, 50L);
                waiting = 1;
            }
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "f.D("
                    + tag
                    + ','
                    + (url != null ? "{...}" : "null")
                    + ','
                    + reportProgress
                    + ')');
        }
    }

    static final AudioOutput createRenderer(int size, Component component, int slot, int flag, Context handler) {
        try {
            rendererCount++;
            // The complement test is true exactly when sampleRate is 0.
            if (~ArraySorter.sampleRate == -1) {
                throw new IllegalStateException();
            }
            // slot must be 0 or 1. Any other value reaches the IllegalArgumentException at the
            // end, which the outer catch wraps, as it does the IllegalStateException above.
            if (~slot <= -1 && slot < 2) {
                // The complement test means size < 256, so smaller sizes are raised to 256.
                if (~size > -257) {
                    size = 256;
                }
                try {
                    // Any Throwable from this path, including the occupied-slot
                    // IllegalArgumentException, falls through to the ChannelOutput attempt.
                    // If that also throws, a bare AudioOutput is returned and registered nowhere.
                    AudioOutput out = (AudioOutput) Class.forName("SoundLine").newInstance();
                    if (flag != 95) {
                        buffer = null;
                    }
                    // The buffer holds 512 ints when stereo is set and 256 otherwise.
                    out.buffer = new int[(PacketBuffer.stereo ? 2 : 1) * 256];
                    out.offset = size;
                    out.setComponent(component);
                    // Rounds size down to a multiple of 1024 and adds 1024. Size 3000 gives 2048 +
                    // 1024 = 3072, and size 20000 gives 20480, which is cut to 16384 below.
                    out.bufferSize = 1024 + (size & ~0x3ff);
                    if (out.bufferSize > 16384) {
                        out.bufferSize = 16384;
                    }
                    out.setSize(out.bufferSize);
                    // The complement test means mixerSetting > 0, the same condition as the
                    // fallback path. The mixer thread is started only once, while mixerThread is
                    // still null.
                    if (~Config2.mixerSetting < -1 && PacketBuffer.mixerThread == null) {
                        // The new ArraySorter gets handler as its listener before handler starts
                        // it with mixerSetting.
                        PacketBuffer.mixerThread = new ArraySorter();
                        PacketBuffer.mixerThread.listener = handler;
                        handler.startThread(PacketBuffer.mixerThread, Config2.mixerSetting, -2);
                    }
                    if (PacketBuffer.mixerThread != null) {
                        // A slot that already holds an output is refused, so two renderers are not
                        // placed in the same mixer channel.
                        if (PacketBuffer.mixerThread.channels[slot] != null) {
                            throw new IllegalArgumentException();
                        }
                        PacketBuffer.mixerThread.channels[slot] = out;
                    }
                    return out;
                } catch (Throwable first) {
                    try {
                        AudioOutput out = new ChannelOutput(handler, slot);
                        out.offset = size;
                        out.buffer = new int[256 * (PacketBuffer.stereo ? 2 : 1)];
                        out.setComponent(component);
                        // The fallback always uses the largest buffer, 16384, whatever size was
                        // given.
                        out.bufferSize = 16384;
                        out.setSize(out.bufferSize);
                        if (Config2.mixerSetting > 0 && PacketBuffer.mixerThread == null) {
                            PacketBuffer.mixerThread = new ArraySorter();
                            PacketBuffer.mixerThread.listener = handler;
                            handler.startThread(PacketBuffer.mixerThread, Config2.mixerSetting, -2);
                        }
                        if (PacketBuffer.mixerThread != null) {
                            if (PacketBuffer.mixerThread.channels[slot] != null) {
                                throw new IllegalArgumentException();
                            }
                            PacketBuffer.mixerThread.channels[slot] = out;
                        }
                        return out;
                    } catch (Throwable second) {
                        return new AudioOutput();
                    }
                }
            }
            throw new IllegalArgumentException();
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "f.B("
                    + size
                    + ','
                    + (component != null ? "{...}" : "null")
                    + ','
                    + slot
                    + ','
                    + flag
                    + ','
                    + (handler != null ? "{...}" : "null")
                    + ')');
        }
    }

    static final void postActionEvent(int marker, Context target, Object payload) {
        boolean flowFlag = client.flowFlag;
        try {
            waitCount++;
            // Without an event queue nothing is waited for or posted.
            if (target.eventQueue == null) {
                return;
            }
            if (marker != -26855) {
                checkCount = -17;
            }
            int spins = 0;
            int more;
            // With flowFlag set, the first pass sleeps before peeking at the queue.
            if (flowFlag) {
                more = 0;
            } else {
                more = 1;
            }
            while (true) {
                if (more != 0) {
                    // The loop waits at most 50 spins while the queue still has pending events,
                    // calling sleep(0, 1) each time. After that it posts anyway.
                    if (spins < 50 && target.eventQueue.peekEvent() != null) {
                        more = 0;
                        continue;
                    }
                    if (payload != null) {
                        // 1001 is ActionEvent.ACTION_PERFORMED and the payload becomes the event
                        // source; a null payload ends the wait with nothing posted.
                        target.eventQueue.postEvent(new ActionEvent(payload, 1001, "dummy"));
                        return;
                    }
                    return;
                }
                NodeList.sleep(0, 1L);
                spins++;
                more = 1;
            }
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "f.A("
                    + marker
                    + ','
                    + (target != null ? "{...}" : "null")
                    + ','
                    + (payload != null ? "{...}" : "null")
                    + ')');
        }
    }

    // True for digits, upper-case and lower-case ASCII letters.
    static final boolean isWordChar(char c, byte variant) {
        try {
            charCount++;
            // Any variant other than -55 accepts every character.
            if (variant != -55) {
                return true;
            }
            // The complements turn into ranges: ~c <= -49 and ~c >= -58 mean 48 to 57, and ~c <=
            // -98 means c >= 97. For '5' (53), ~c is -54, which lies inside both bounds.
            if (~c <= -49 && ~c >= -58 || c >= 'A' && c <= 'Z' || ~c <= -98 && c <= 'z') {
                return true;
            }
            return false;
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "f.C(" + c + ',' + variant + ')');
        }
    }

    static int zeroCount = 0;

    static byte[] buffer = SineTables.buildTable(-4);

    static Component2 owner;
    static int checkCount;
    static int loadCount;
    static int waitCount;
    static int charCount;
}
