/*
 * Drives BufferedSocketStream against GameServer over loopback. Before all tests a daemon thread
 * runs GameServer.main on a free port. Each test connects a fresh socket, frames data with
 * writeFrame, the buffer's writes and flushPacket, and polls readFrame until a whole echoed frame
 * arrives. The tests cover cipher-keyed opcodes at two payload sizes, a Huffman-coded chat line,
 * how a killed server process surfaces as IOExceptions, and the writer ring overflowing when a
 * peer never reads.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The connection over loopback to the game server stand-in. */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class NetTest {
    /**
     * The port of the shared server started once for all tests.
     */
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = freePort();
        Thread server = new Thread(() -> {
            try {
                GameServer.main(new String[] { "" + port });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        // Retries until a connection succeeds, so no test runs before the server accepts; the
        // probe socket is closed at once.
        while (true) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (ConnectException e) {
                Thread.sleep(20);
            }
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    static BufferedSocketStream connect(Socket socket, int port) throws IOException {
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return new BufferedSocketStream(socket, new client());
    }

    static void send(PacketStream stream, int opcode, byte[] payload) throws IOException {
        // writeFrame starts a frame and flushPacket completes it; the payload is written into the
        // stream's buffer between them.
        stream.writeFrame(true, opcode);
        stream.buffer.writeBytes(0, true, payload.length, payload);
        stream.flushPacket(0);
    }

    /** Waits for the next frame, as the client's loop does; its length, opcode byte first. */
    static int receive(PacketStream stream, Checksum in) throws InterruptedException {
        int length;
        while ((length = stream.readFrame(in, (byte) -104)) == 0) Thread.sleep(5);
        return length;
    }

    static byte[] payload(int length) {
        byte[] data = new byte[length];
        // Bytes follow i * 7 + 1 (1, 8, 15, ...), wrapping past 255, so any shifted or dropped
        // byte changes the comparison.
        for (int i = 0; i < length; i++) data[i] = (byte) (i * 7 + 1);
        return data;
    }

    @Test
    void keyedFramesOfBothLengthClassesComeBackDecoded() throws Exception {
        BufferedSocketStream stream = connect(new Socket(), port);
        // Keys are set before sending, so each opcode is enciphered on the wire and must be
        // decoded on receipt.
        stream.setCipherKeys(0, new int[] { 11, 22, 33, 44 });
        int[] opcodes = { 17, 200 };
        // Payloads of 20 and 300 bytes cover the two length classes the test name refers to.
        byte[][] payloads = { payload(20), payload(300) };
        for (int f = 0; f < 2; f++) send(stream, opcodes[f], payloads[f]);
        Checksum in = new Checksum(5000);
        for (int f = 0; f < 2; f++) {
            // The returned length counts the opcode byte, hence payload length + 1.
            assertEquals(payloads[f].length + 1, receive(stream, in));
            int wire = in.readUnsignedByte((byte) -74);
            // The raw opcode differs from the one sent, showing it was enciphered; decodeByte
            // recovers it.
            assertNotEquals(opcodes[f], wire);
            assertEquals(opcodes[f], stream.decodeByte(119, wire));
            // The payload follows the opcode byte unchanged.
            assertArrayEquals(payloads[f], Arrays.copyOfRange(in.data, 1, payloads[f].length + 1));
        }
        stream.close(103);
    }

    @Test
    void chatLineRoundTripsThroughHuffmanAndIsFormatted() throws Exception {
        Codec.huffman = new HuffmanCodec(ContentMaker.huffman());
        BufferedSocketStream stream = connect(new Socket(), port);
        // The line includes ë and €, which must survive the round trip.
        String line = "Hi there, Zo\u00eb! 50\u20ac?";
        byte[] text = new byte[line.length()];
        HuffmanCodec.writeString(text, (byte) -94, line.length(), 0, 0, line);
        stream.writeFrame(true, 4);
        // The length goes first as a smart, then the Huffman-coded bytes; encode returns the
        // number of bytes it wrote, which advances the position.
        stream.buffer.writeSmart(text.length, 1669061320);
        stream.buffer.position += Codec.huffman.encode(0, 8, stream.buffer.data, stream.buffer.position, text.length, text);
        stream.flushPacket(0);
        Checksum in = new Checksum(5000);
        int length = receive(stream, in);
        // Skips the opcode byte at index 0.
        in.position = 1;
        String received = ChainedException.readPacketString(in, 99);
        // Reading the string must consume exactly the frame.
        assertEquals(length, in.position);
        assertEquals("name: " + line, AudioOutput.formatMessage(0, -3830, received, "name"));
        stream.close(103);
    }

    @Test
    void closedConnectionReachesTheCaller() throws Exception {
        int own = freePort();
        // A separate process, run from target/classes, can be killed without touching the shared
        // server.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "GameServer", "" + own).start();
        try {
            // Reading the server's first output line waits until it is up.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            BufferedSocketStream stream = connect(new Socket(), own);
            send(stream, 1, payload(5));
            // One round trip confirms the connection before the server is killed.
            receive(stream, new Checksum(100));
            server.destroy();
            assertTrue(server.waitFor(10, TimeUnit.SECONDS));
            assertEquals("EOF", assertThrows(IOException.class, () -> stream.readUnsignedByte(1532988292)).getMessage());
            // Writes can fail after send returns, and the failure is reported on a later call, so
            // sending repeats until the IOException surfaces.
            IOException recorded = assertThrows(IOException.class, () -> {
                while (true) {
                    send(stream, 1, payload(5));
                    Thread.sleep(10);
                }
            });
            assertTrue(recorded.getMessage().startsWith("Twriter:java.net.SocketException"), recorded.getMessage());
            // After the failure, hasData reports nothing, and flushIfReady and close complete
            // without an exception.
            assertFalse(stream.hasData((byte) -8));
            stream.flushIfReady(0, (byte) -65);
            stream.close(103);
        } finally {
            server.destroy();
        }
    }

    @Test
    void writerRingOverflowsWhenThePeerStalls() throws Exception {
        try (ServerSocket stalled = new ServerSocket()) {
            // The small receive buffer is set before bind, and the socket never accepts, so
            // nothing drains what the client sends.
            stalled.setReceiveBufferSize(4096);
            stalled.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            Socket socket = new Socket();
            socket.setSendBufferSize(4096);
            BufferedSocketStream stream = connect(socket, stalled.getLocalPort());
            int[] sent = { 0 };
            IOException overflow = assertThrows(IOException.class, () -> {
                while (true) {
                    send(stream, 9, payload(1000));
                    sent[0] += 1000;
                    Thread.sleep(1);
                }
            });
            // Once the socket buffers are full, writes back up in the stream's ring until it
            // reports "buffer overflow".
            assertEquals("buffer overflow", overflow.getMessage());
            // more than the ring holds went out before the peer's buffers filled
            assertTrue(sent[0] > 5000, "sent " + sent[0]);
            stream.close(103);
        }
    }
}
