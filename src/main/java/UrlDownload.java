/*
 * Reads a URL into a buffer of at most max bytes on a daemon thread started by the constructor.
 * The caller polls isDone and then takes getResult, which is null when the read failed.
 */
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a URL on a thread of the context, up to max bytes.
 */
final class UrlDownload implements Runnable {
    private final URL url;
    private final int max;
    private volatile boolean done;
    private volatile PacketBuffer result;

    UrlDownload(Context context, URL url, int max) {
        this.url = url;
        this.max = max;
        // The thread starts inside the constructor, so run may begin before the caller stores the
        // object.
        context.startThread(this, 5, 0);
    }

    public final void run() {
        try (InputStream in = url.openStream()) {
            PacketBuffer buffer = new PacketBuffer(new byte[max]);
            // Stops at end of stream or at max bytes; anything past max is dropped without error.
            for (int count; buffer.position < max && (count = in.read(buffer.data, buffer.position, max - buffer.position)) > 0;) {
                buffer.position += count;
            }
            // The buffer's position is the number of bytes read.
            result = buffer;
        } catch (Exception ex) {
            // Any failure, including a bad URL or a refused connection, leaves the result null.
            result = null;
        }
        // done is written after result, and both are volatile, so a caller that sees done also
        // sees the final result.
        done = true;
    }

    final boolean isDone(boolean k) {
        return done;
    }

    final PacketBuffer getResult(boolean k) {
        return result;
    }
}
