import java.io.IOException;
import java.io.InputStream;

final class WidgetPanel {

    /**
     * Fills the first length bytes of data from the file at path.
     */
    static final void readResource(String path, int length, byte[] data, boolean k) throws IOException {
        try (InputStream in = Renderer.openStream(path, 5)) {
            for (int read = 0; read < length;) {
                int count = in.read(data, read, length - read);
                if (count < 0) throw new java.io.EOFException(path);
                read += count;
            }
        }
    }
}
