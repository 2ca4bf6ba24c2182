import java.awt.Component;

/**
 * Stand-in for the native sound device: it plays nothing. Each channel keeps the frames written
 * to it, which drain at the sample rate as a real device would play them.
 */
final class Dispatcher {
    private int rate;
    private int frameSize = 1;
    private final int[] bufferSize = new int[2];
    private final int[] queued = new int[2];
    private final long[] drainedAt = new long[2];
    /** The samples of each channel in the order they were written, as the device would take them. */
    final int[][] samples = new int[2][];
    final int[] sampleCount = new int[2];

    final void open(Component component, int rate, int k, boolean stereo) throws Exception {
        if (rate <= 0) throw new IllegalArgumentException("rate " + rate);
        this.rate = rate;
        frameSize = stereo ? 2 : 1;
    }

    final synchronized void setBufferSize(int size, int channel, int k) throws Exception {
        bufferSize[channel] = size;
        samples[channel] = new int[size * frameSize];
        sampleCount[channel] = 0;
        queued[channel] = 0;
        drainedAt[channel] = System.nanoTime();
    }

    final synchronized void write(int channel, int[] buffer) {
        drain(channel);
        int frames = buffer.length / frameSize;
        int[] kept = samples[channel];
        for (int i = 0; i < buffer.length; i++) kept[(sampleCount[channel] + i) % kept.length] = buffer[i];
        sampleCount[channel] += buffer.length;
        queued[channel] = Math.min(bufferSize[channel], queued[channel] + frames);
    }

    final synchronized int getPosition(int channel, int k) {
        drain(channel);
        return queued[channel];
    }

    final synchronized void release(boolean k, int channel) {
        queued[channel] = 0;
    }

    private void drain(int channel) {
        long now = System.nanoTime();
        int played = (int) ((now - drainedAt[channel]) * rate / 1000000000L);
        if (played > 0) {
            queued[channel] = Math.max(0, queued[channel] - played);
            drainedAt[channel] = now;
        }
    }
}
