import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's web server, which the client fetches its content from. It serves the
 * files of a folder over HTTP on 127.0.0.1, answers contentcrcs* with the CRC-32 of each of the
 * client's 12 archives (0 for a missing one) followed by the CRC-32 of those 48 bytes, and prints
 * each clienterror.ws report, answering it with one byte. The content in stubs/content/ was made
 * with ContentMaker.
 *
 * Settings: port and folder, as arguments or the system properties content.port and
 * content.folder; by default 8080 and stubs/content.
 */
final class ContentServer {
    final HttpServer server;
    private final File folder;

    ContentServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        byte[] body;
        if (name.startsWith("contentcrcs")) {
            body = new byte[52];
            for (int i = 0; i < 13; i++) {
                CRC32 crc = new CRC32();
                if (i == 12) {
                    crc.update(body, 0, 48);
                } else if (i < client.ARCHIVES.length && new File(folder, client.ARCHIVES[i]).isFile()) {
                    crc.update(Files.readAllBytes(new File(folder, client.ARCHIVES[i]).toPath()));
                } else {
                    continue;
                }
                for (int b = 0; b < 4; b++) body[4 * i + b] = (byte) (crc.getValue() >> 24 - 8 * b);
            }
        } else if (name.equals("clienterror.ws")) {
            System.out.println("clienterror.ws?" + exchange.getRequestURI().getRawQuery());
            body = new byte[1];
        } else if (name.indexOf('/') < 0 && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("content.port", "8080"));
        File folder = new File(args.length > 1 ? args[1] : System.getProperty("content.folder", "stubs/content"));
        ContentServer content = new ContentServer(port, folder);
        System.out.println("Content server on http://127.0.0.1:" + content.server.getAddress().getPort() + "/ serving " + folder);
    }
}
