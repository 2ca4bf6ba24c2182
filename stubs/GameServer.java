import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the game server: listens on 127.0.0.1 and sends every frame a client sends back
 * to it as it came, the login frame included. Framing is PacketStream's: a length of one byte
 * under 160, or two bytes 160 + high, low, then that many bytes. The port is the first argument,
 * else the system property gameserver.port, else 40400.
 */
final class GameServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gameserver.port", 40400);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Game server stand-in on 127.0.0.1:" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> echo(socket)).start();
        }
    }

    static void echo(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first;
            while ((first = in.read()) >= 0) {
                int header = first < 160 ? 1 : 2;
                byte[] frame = new byte[header + (first < 160 ? first : (first - 160) * 256 + in.readUnsignedByte())];
                frame[0] = (byte) first;
                if (header == 2) frame[1] = (byte) (frame.length - 2);
                in.readFully(frame, header, frame.length - header);
                out.write(frame);
            }
        } catch (IOException e) {
            System.out.println("Connection ended: " + e);
        }
    }
}
