/**
 * Plays a range of a chunk's 8-bit signed samples into the mix, then leaves its mixer. Each sample s
 * goes in as s << 16, the top byte of the mix's 24-bit samples.
 */
final class ChunkStream extends StreamTransform {
    private Chunk chunk;
    private int cursor;
    private int end;

    static final ChunkStream create(Chunk chunk, int offset, int length) {
        ChunkStream stream = new ChunkStream();
        stream.chunk = chunk;
        stream.decoder = chunk;
        stream.cursor = chunk.start + offset;
        stream.end = stream.cursor + length;
        return stream;
    }

    final StreamTransform nextChild() {
        return null;
    }

    final StreamTransform firstChild() {
        return null;
    }

    /**
     * One voice while samples are left: AudioOutput.mix sums this against its capacity and counts it
     * in the chunk's bufferLength.
     */
    final int voiceCount() {
        return cursor < end ? 1 : 0;
    }

    final void skip(int count) {
        cursor += count;
        if (cursor >= end) {
            unlink(true);
        }
    }

    final void transformBulk(int[] samples, int offset, int length) {
        for (int index = offset; index < offset + length && cursor < end; index++) {
            samples[index] += chunk.data[cursor++] << 16;
        }
        if (cursor >= end) {
            unlink(true);
        }
    }
}
