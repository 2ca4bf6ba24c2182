import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ClientTest {

    static void await(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) Thread.sleep(20);
    }

    @Test
    @Timeout(30)
    void startsOnTheShippedContentChatsAndReportsALostServer() throws Exception {
        ContentServer content = new ContentServer(0, new File("stubs/content"));
        ServerSocket game = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket[] peer = new Socket[1];
        new Thread(() -> {
            try {
                peer[0] = game.accept();
                GameServer.echo(peer[0]);
            } catch (Exception ex) {
            }
        }).start();
        System.setProperty("client.port", "" + game.getLocalPort());
        System.setProperty("client.cache", Files.createTempDirectory("cache").toString());
        System.setProperty("client.user", "Alice");
        client c = new client();
        c.setStub(new AppletHost(new URL("http://127.0.0.1:" + content.server.getAddress().getPort() + "/")));
        c.start();
        await(() -> c.status.startsWith("Logged in") || c.status.startsWith("Error"));
        assertEquals("Logged in as alice", c.status);
        assertNotNull(c.logo);
        assertEquals(6316128, c.renderer.pixels[10 * 3 + 30 * 512]);
        for (char key : "hi\n".toCharArray()) c.getKeyListeners()[0].keyTyped(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, 0, key));
        await(() -> c.chat.contains("alice: hi"));
        peer[0].close();
        await(() -> c.status.startsWith("Error"));
        assertTrue(c.status.contains("Twriter"), c.status);
        content.server.stop(0);
        game.close();
    }
}
