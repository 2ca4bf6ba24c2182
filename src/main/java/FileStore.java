/*
 * Wraps one RandomAccessFile of the disk cache with seek, read, write and length calls. The seek
 * position is shared state, so each read or write acts at the place the last seek or transfer left
 * it.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One file of the disk cache, opened for reading and writing.
 */
final class FileStore {
    private final File file;
    private final RandomAccessFile store;

    FileStore(File file) throws IOException {
        this.file = file;
        // Mode "rw" creates the file when it does not exist.
        store = new RandomAccessFile(file, "rw");
    }

    final void seek(boolean k, long position) throws IOException {
        store.seek(position);
    }

    /**
     * Like RandomAccessFile.read, this can return fewer than length bytes, or -1 at end of file.
     */
    final int read(byte[] data, byte k, int length, int offset) throws IOException {
        return store.read(data, offset, length);
    }

    final void write(byte[] data, int length, int offset, byte k) throws IOException {
        store.write(data, offset, length);
    }

    final long getLength(byte k) throws IOException {
        return store.length();
    }

    final File getFile(int k) {
        return file;
    }
}
