/**
 * Readies a source tree for AudioOutput.mix's schedule.
 */
final class StreamMixer {

    /**
     * Every stream skips until the schedule picks it again, and every sound's count
     * of scheduled voices (bufferLength) restarts at 0.
     */
    static final void prepare(StreamTransform root, byte k) {
        root.bulkMode = false;
        if (root.decoder != null) {
            root.decoder.bufferLength = 0;
        }
        for (StreamTransform child = root.firstChild(); child != null; child = root.nextChild()) {
            prepare(child, k);
        }
    }
}
