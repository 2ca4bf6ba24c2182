/**
 * Stores an index, a size-long region of data from start, and a done flag that starts false.
 */
final class Chunk extends BaseBuffer {

    int size;
    boolean done;
    byte[] data;
    int start;
    int index;

    Chunk(int index, byte[] data, int start, int size) {
        this.index = index;
        this.data = data;
        this.start = start;
        this.size = size;
    }
}
