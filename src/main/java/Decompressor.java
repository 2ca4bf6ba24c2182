/*
 * Unpacks headerless bzip2 data with Commons Compress by streaming a fixed header in front of the
 * packed bytes. It fills exactly size bytes and turns any read failure into a RuntimeException.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

final class Decompressor {

    /**
     * Unpacks the bzip2 stream stored without its header at packed[offset] into the first size
     * bytes of out.
     */
    static final void decompress(byte[] out, int size, byte[] packed, int packedSize, int offset) {
        // "BZh1" is the bzip2 magic with a 100k block size; the stored data lacks it, so it is
        // supplied first.
        try (BZip2CompressorInputStream in = new BZip2CompressorInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[] { 'B', 'Z', 'h', '1' }), new ByteArrayInputStream(packed, offset, packedSize)))) {
            // A single read may return fewer bytes than asked, so the loop keeps reading until
            // size bytes are in.
            for (int read = 0; read < size;) {
                int count = in.read(out, read, size - read);
                // Packed data that ends before size bytes is an error, not a short result.
                if (count < 0) throw new IOException("Unexpected end of packed data");
                read += count;
            }
        } catch (IOException ex) {
            // Callers see a RuntimeException, so no checked exception leaves decompress.
            throw new RuntimeException(ex);
        }
    }
}
