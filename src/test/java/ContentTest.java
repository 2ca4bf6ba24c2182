/*
 * Covers the content download path, the disk cache, error reporting and CacheFile's buffered file
 * access. start and load follow the client's startup: fetch the CRC list, then take each archive
 * from the cache when its CRC32 matches the list, otherwise download it and store it. The first
 * test serves two archives from a local ContentServer. It walks through a first download, reuse
 * from the cache after the server loses a file, recovery from a corrupt cache entry, a missing
 * file, a rejected CRC file, and an error report printed to standard output. The second test
 * checks random reads and writes against an in-memory byte model.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs in its own thread, so the time limit still applies when a test blocks on network
 * I/O.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ContentTest {
    @TempDir
    Path dir;

    /** Reads the CRC list from base and opens the disk cache in cache, as the start does. */
    static void start(URL base, File cache) throws IOException {
        ContentNode.pending = new Context(new client(), cache);
        ContentNode.loadContentCrcs(base, 100, new client());
    }

    /** The archive of slot from the cache when its CRC matches the list, else downloaded and stored. */
    static byte[] load(int slot, String name) throws IOException {
        byte[] data = FontData.cacheArchive.get(slot);
        // ModeConfig.levels[slot] holds the listed CRC; a missing cache entry and a mismatch both
        // lead to a download.
        if (data == null || Errors.checksum((byte) 63, data, data.length) != ModeConfig.levels[slot]) {
            data = FileLoader.downloadBytes((byte) -114, new URL(TrigTables.baseUrl, name), true);
            // Storing over the old entry means the next load for this slot passes the CRC check.
            FontData.cacheArchive.put(slot, data, data.length);
        }
        return data;
    }

    @Test
    void loadsArchivesByDownloadThenFromTheCache() throws Exception {
        Random random = new Random(3);
        byte[] a = new byte[1500], b = new byte[700];
        random.nextBytes(a);
        random.nextBytes(b);
        // The same two entries are built twice, once as (archive false, wrap true) and once the
        // other way, so both storage forms are checked to unpack to identical entries.
        byte[] packed = ContentMaker.wrap(true, ContentMaker.archive(false, "a.dat", a, "b.dat", b));
        byte[] stored = ContentMaker.wrap(false, ContentMaker.archive(true, "a.dat", a, "b.dat", b));
        File content = dir.resolve("content").toFile();
        content.mkdirs();
        // "config" becomes slot 0 and "logo" slot 1, as the CRC assertions show; nothing is served
        // for slot 2, whose listed CRC is therefore 0.
        Files.write(new File(content, "config").toPath(), packed);
        Files.write(new File(content, "logo").toPath(), stored);
        File cache = dir.resolve("cache").toFile();
        ContentServer server = new ContentServer(0, content);
        PrintStream out = System.out;
        try {
            URL base = new URL("http://127.0.0.1:" + server.server.getAddress().getPort() + "/");
            start(base, cache);
            assertEquals(crc(packed), ModeConfig.levels[0]);
            assertEquals(crc(stored), ModeConfig.levels[1]);
            assertEquals(0, ModeConfig.levels[2]);
            assertArrayEquals(packed, load(0, "config"));
            assertArrayEquals(stored, load(1, "logo"));
            for (byte[] archive : new byte[][] { packed, stored }) {
                byte[] body = PackedImage.unpack(false, false, archive);
                assertArrayEquals(a, ImageSource.unpackEntry("a.dat", -5315, body, null, 0));
                // "B.DAT" finds b.dat, so entry lookup ignores case; an absent name yields null.
                assertArrayEquals(b, ImageSource.unpackEntry("B.DAT", -5315, body, null, 0));
                assertNull(ImageSource.unpackEntry("c.dat", -5315, body, null, 0));
            }

            // The next start takes config from the cache: the server no longer has it.
            start(base, cache);
            // The file is deleted only after start has read the list, so config is still listed
            // and load must serve it from the cache.
            new File(content, "config").delete();
            assertArrayEquals(packed, load(0, "config"));
            // A cached archive that fails its CRC is downloaded again and stored over the old one.
            assertTrue(FontData.cacheArchive.put(1, new byte[600], 600));
            assertArrayEquals(stored, load(1, "logo"));
            assertArrayEquals(stored, FontData.cacheArchive.get(1));
            assertArrayEquals(packed, FontData.cacheArchive.get(0));

            assertEquals("Couldn't download file", assertThrows(IOException.class, () -> load(2, "huffman")).getMessage());
            // A /bad/ context serves 52 bytes, 51 zeros followed by a 1, and start is expected to
            // reject them with the CRC check message.
            server.server.createContext("/bad/", exchange -> {
                exchange.sendResponseHeaders(200, 52);
                exchange.getResponseBody().write(new byte[51]);
                exchange.getResponseBody().write(1);
                exchange.close();
            });
            assertEquals("Invalid CRC in CRC check file",
                    assertThrows(IOException.class, () -> start(new URL(base, "bad/"), cache)).getMessage());

            // An error report goes to clienterror.ws beside the applet's code base.
            client applet = new client();
            // The proxy answers every AppletStub call with base, so the applet's code base is the
            // test server.
            applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
                    (proxy, method, args) -> base));
            DebugUtil.handler = new Context(applet, cache);
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            // Expected to print the report URL: 115 becomes c=114, and "a:b&c" is URL-encoded as
            // "a%3ab%26c".
            CacheFile.reportError(115, "a:b&c", null);
            String report = printed.toString();
            assertTrue(report.contains("clienterror.ws?c=114&u=") && report.contains("&e=a%3ab%26c\n"), report);
        } finally {
            System.setOut(out);
            DebugUtil.handler = null;
            server.server.stop(0);
        }
    }

    static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // Casting to int gives the signed form that ModeConfig.levels is compared against.
        return (int) crc.getValue();
    }

    @Test
    void cacheFileReadsWhatWasWrittenThroughBothBuffers() throws Exception {
        CacheFile file = new CacheFile(new FileStore(dir.resolve("file").toFile()), 64, 48);
        byte[] model = new byte[400];
        int length = 0;
        Random random = new Random(1);
        // 5000 random steps, each at a position below 300 with 1 to 100 bytes, so writes never
        // pass index 398 of the 400-byte model.
        for (int i = 0; i < 5000; i++) {
            int position = random.nextInt(300);
            byte[] bytes = new byte[1 + random.nextInt(100)];
            file.seek((byte) -39, position);
            if (random.nextBoolean()) {
                random.nextBytes(bytes);
                file.writeBytes(0, bytes.length, bytes, -10846);
                System.arraycopy(bytes, 0, model, position, bytes.length);
                // length tracks the end of the furthest write, the file size that getLength must
                // report.
                length = Math.max(length, position + bytes.length);
            } else if (position + bytes.length <= length) {
                file.readBytes(25962, bytes, bytes.length, 0);
                assertArrayEquals(Arrays.copyOfRange(model, position, position + bytes.length), bytes, "step " + i);
            } else {
                assertThrows(EOFException.class, () -> file.readBytes(25962, bytes, bytes.length, 0));
            }
            // Checked after every step, so reads must never change the reported length.
            assertEquals(length, file.getLength(-126));
        }
    }
}
