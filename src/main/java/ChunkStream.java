/**
 * Plays a range of a chunk's 8-bit samples into the mix.
 */
final class ChunkStream extends StreamTransform {

    static final ChunkStream create(Chunk chunk, int offset, int length) {
        return new ChunkStream();
    }

    final StreamTransform createCopy() {
        return null;
    }

    final StreamTransform getParent() {
        return null;
    }

    final int getLength() {
        return 0;
    }

    final void transformOne(int count) {
    }

    final void transformBulk(int[] samples, int offset, int length) {
    }
}
