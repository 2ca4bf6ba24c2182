/*
 * Runs the applet end to end, and checks the logo decoder on its own. The first test serves the
 * content directory over HTTP and opens a loopback game socket whose single accepted peer goes to
 * GameServer.echo. It points the client at both through system properties and an AppletHost stub,
 * then polls the client's public status, chat and pixel fields with await until each expected
 * state appears. The second test builds a minimal TGA in memory and draws the decoded image into a
 * BufferedImage to check its rows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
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
        // Port 0 lets the OS choose a free port, which is then passed to the client through
        // client.port; a backlog of 1 suffices because only the client connects.
        ServerSocket game = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A one-element array lets the accept thread hand the socket back, so the test can later
        // close the server side of the connection.
        Socket[] peer = new Socket[1];
        new Thread(() -> {
            try {
                peer[0] = game.accept();
                GameServer.echo(peer[0]);
            } catch (Exception ex) {
            }
        }).start();
        // These are set before start() so the client uses this port, a fresh empty cache directory
        // and this user name.
        System.setProperty("client.port", "" + game.getLocalPort());
        System.setProperty("client.cache", Files.createTempDirectory("cache").toString());
        System.setProperty("client.user", "Alice");
        client c = new client();
        c.setStub(new AppletHost(new URL("http://127.0.0.1:" + content.server.getAddress().getPort() + "/")));
        c.start();
        // Waits for either outcome, so a failed login shows up as a failed assertion on status
        // rather than as a timeout.
        await(() -> c.status.startsWith("Logged in") || c.status.startsWith("Error"));
        // The user was given as "Alice", but the status expects "alice", so the name reaches the
        // status lowercased.
        assertEquals("Logged in as alice", c.status);
        assertNotNull(c.logo);
        // pixels is row-major with 512 entries per row, so index 10 * 3 + 30 * 512 is column 30 of
        // row 30.
        assertEquals(6316128, c.renderer.pixels[10 * 3 + 30 * 512]);
        // Types 'h', 'i' and a newline through the first key listener; the wait below expects the
        // echoed line in chat under the lowercased name.
        for (char key : "hi\n".toCharArray()) c.getKeyListeners()[0].keyTyped(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, 0, key));
        await(() -> c.chat.contains("alice: hi"));
        // Closing the server's end should make the client fail; the status is expected to carry
        // the writer's "Twriter" message.
        peer[0].close();
        await(() -> c.status.startsWith("Error"));
        assertTrue(c.status.contains("Twriter"), c.status);
        content.server.stop(0);
        game.close();
    }

    /** A logo 200 wide, whose width byte reads as negative when signed, keeps its size and rows. */
    @Test
    @Timeout(10)
    void readsALogoWiderThan127Pixels() throws Exception {
        // An 18-byte header, a 768-byte colour map, then 200 by 2 one-byte pixels.
        byte[] tga = new byte[18 + 768 + 200 * 2];
        // The low byte of the width in the TGA header; as a signed byte 200 reads as -56, which is
        // the case this test covers.
        tga[12] = (byte) 200;
        // The low byte of the height: two rows.
        tga[14] = 2;
        // Sets the third byte of colour-map entry 1 (offset 18 + 3 + 2), which the assertions
        // expect to come out as full red.
        tga[20 + 3] = (byte) 255;
        // rows are stored bottom-up, so this is the last pixel of the top row, in palette colour 1
        tga[18 + 768 + 200 + 199] = 1;
        Image logo = ContentNode.createImage(-99, new Canvas(), tga);
        BufferedImage out = new BufferedImage(200, 2, BufferedImage.TYPE_INT_RGB);
        // drawImage returns false until the image is fully available, so await repeats the call
        // until it succeeds.
        await(() -> out.getGraphics().drawImage(logo, 0, 0, null));
        assertEquals(0xff0000, out.getRGB(199, 0) & 0xffffff);
        // The bottom row is left at palette colour 0, whose bytes are all zero, so it is expected
        // black.
        assertEquals(0, out.getRGB(199, 1) & 0xffffff);
    }
}
