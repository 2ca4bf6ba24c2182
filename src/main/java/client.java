/*
 * run does all the work on one background thread, in a fixed order. It reads the content CRC list,
 * then each archive checked against it, then config, chat codes, fonts, world and sound, and only
 * then logs in. After login it loops every 20 ms: read frames, send queued lines, redraw. Three
 * pieces of state cross threads. The key listener on the AWT thread queues lines in outgoing, the
 * loop thread drains them, and chat and status are written by the loop and read by paint, chat
 * under its own lock.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The start: loads the content, config and world, starts sound, then logs in to the game server
 * and sends and shows chat. Runs as an application (main) or as an applet. Settings are system
 * properties: client.content (the content URL; an applet uses its code base), client.host,
 * client.port, client.cache (the cache folder), client.user and client.members.
 */
public final class client extends Component2 {
    static boolean flowFlag;
    static boolean controlFlag;
    static boolean altFlow;
    static boolean branchFlag;
    static boolean debug;
    static String[] hints;
    /** The archives in the order of the content CRC list. */
    static final String[] ARCHIVES = { "config", "logo", "huffman", "sounds", "maps", "land" };
    /**
     * Frame ids for writeFrame; an incoming frame whose decoded first byte equals CHAT carries a
     * chat line.
     */
    static final int LOGIN = 0;
    static final int CHAT = 1;
    static final int KEEPALIVE = 2;

    /**
     * Set by main from client.content, or by start from the applet's code base.
     */
    private URL contentUrl;
    private String host = System.getProperty("client.host", "127.0.0.1");
    /**
     * Integer.getInteger falls back to 40400 when the property is missing or not a number.
     */
    private int port = Integer.getInteger("client.port", 40400);
    private File cacheFolder = new File(System.getProperty("client.cache", "cache"));
    private String username = System.getProperty("client.user", "player");
    /**
     * Boolean.getBoolean is true only when the property reads "true", ignoring case.
     */
    private boolean members = Boolean.getBoolean("client.members");
    Context context;
    Image logo;
    /**
     * The back buffer, made on the first paint.
     */
    private Image offscreen;
    Renderer renderer;
    private MapBuilder world;
    private AudioOutput audio;
    private BufferStream sounds;
    private byte[] sound;
    private BufferedSocketStream stream;
    /**
     * The last five chat lines; the loop thread adds to it and paint reads it, both under its
     * lock.
     */
    final List<String> chat = new ArrayList<String>();
    /**
     * Lines queued by the key listener and removed by sendLines, under this list's lock.
     */
    private final List<String> outgoing = new ArrayList<String>();
    /**
     * The line being typed, at most 80 characters, edited on the event thread and read by paint.
     */
    private String typed = "";
    /**
     * Once true, paint shows the renderer instead of the logo.
     */
    private boolean loaded;

    public static void main(String[] args) throws Exception {
        client c = new client();
        c.contentUrl = new URL(System.getProperty("client.content", "http://127.0.0.1:8080/"));
        // A null applet marks the application case.
        c.context = new Context(null, c.cacheFolder);
        // 512 by 384 matches the back buffer paint draws.
        c.frame = new GameFrame(c, 512, 384, "Game client", false, false);
        c.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        // Keys go to the window here; as an applet, start adds them to the applet.
        c.frame.addKeyListener(c.keys());
        // Loading and the network loop run off the main thread, on a daemon thread.
        c.context.startThread(c, 5, 0);
    }

    public void start() {
        // A context already set means this client was started by main or by an earlier start, so
        // no second loop begins.
        if (context != null) return;
        contentUrl = getCodeBase();
        context = new Context(this, cacheFolder);
        addKeyListener(keys());
        context.startThread(this, 5, 0);
    }

    /**
     * The handlers are set first, and the CRC list is read before the first loadArchive, which
     * checks each archive against ModeConfig.levels[id].
     */
    public void run() {
        try {
            DebugUtil.handler = context;
            ContentNode.pending = context;
            ContentNode.loadContentCrcs(contentUrl, 37, this);
            // Archive ids are indices into ARCHIVES and the CRC list: 1 is "logo", 0 "config", 2
            // "huffman".
            logo = ContentNode.createImage(-99, this, ArchiveLoader.readEntry("logo.tga", (byte) 79, loadArchive(1, "logo"), 0));
            GameFrame.loadConfig(-20568, loadArchive(0, "config"), members);
            Codec.huffman = new HuffmanCodec(ArchiveLoader.readEntry("codes.dat", (byte) 79, loadArchive(2, "chat codes"), 0));
            updateStatus(Texture.state, "Loading fonts", 0);
            PacketStream.loadFont(this, 824, "h12b", 0);
            // The descriptions only feed the loading text; the ids pick the archives, 4 maps, 5
            // land, 3 sounds.
            byte[] maps = loadArchive(4, "maps");
            byte[] land = loadArchive(5, "landscape");
            byte[] soundArchive = loadArchive(3, "sounds");
            updateStatus(Texture.state, "Building world", 0);
            buildWorld(maps, land);
            startSound(ArchiveLoader.readEntry("chat.pcm", (byte) 79, soundArchive, 0));
            // Set before login, so the world shows while the client connects.
            loaded = true;
            String name = NodeList.filterText(username, 28117);
            // A null name means it was rejected; run returns, the loop never starts and this
            // status stays on screen.
            if (name == null) {
                updateStatus(Texture.state, "Invalid user name", 0);
                return;
            }
            updateStatus(Texture.state, "Connecting to server", 0);
            connect(name);
            // Each pass sleeps 20 ms, so the keepalive every 100 passes in readFrames comes about
            // every two seconds plus the time the work takes.
            while (true) {
                readFrames();
                sendLines();
                redraw();
                PacketStream.sleepMillis((byte) -92, 20L);
            }
        } catch (Exception ex) {
            CacheFile.reportError(115, "client", ex);
            updateStatus(Texture.state, "Error - " + ex.getMessage(), 0);
        }
    }

    /**
     * Takes archive id from the disk cache when it matches its CRC, else downloads, checks and
     * stores it; returns it unpacked.
     */
    private byte[] loadArchive(int id, String description) throws IOException {
        HashLookup.emptyText = "Loading " + description;
        byte[] data = FontData.cacheArchive != null ? FontData.cacheArchive.get(id) : null;
        // A cached copy is used only when its CRC matches the list; a stale or damaged one falls
        // through to a download.
        if (data == null || Errors.checksum((byte) 63, data, data.length) != ModeConfig.levels[id]) {
            data = FileLoader.downloadBytes((byte) -114, new URL(TrigTables.baseUrl, ARCHIVES[id]), true);
            // A download that fails the check stops loading; run then shows "Error - Invalid CRC
            // for maps", for instance.
            if (Errors.checksum((byte) 63, data, data.length) != ModeConfig.levels[id]) throw new IOException("Invalid CRC for " + ARCHIVES[id]);
            // The packed bytes are stored, so next run's CRC check finds them again; a failed put
            // is ignored.
            if (FontData.cacheArchive != null) FontData.cacheArchive.put(id, data, data.length);
        }
        return PackedImage.unpack(false, false, data);
    }

    private void buildWorld(byte[] maps, byte[] land) {
        // 512 by 384 matches the window and the back buffer.
        renderer = new Renderer(512, 384, 5000, this);
        renderer.host = this;
        world = new MapBuilder(new SceneRenderer(), renderer);
        world.mapData = maps;
        world.landscapeData = land;
        world.buildTileRegion(0, 2400, 32377, 2400);
        // At least one model, even when entryCount is 0.
        SignedByteMath[] models = new SignedByteMath[Math.max(1, PixelRenderer.entryCount)];
        for (int i = 0; i < models.length; i++) models[i] = new SignedByteMath(0, 0, true, true, false, false, true);
        world.placeObjects((byte) 66, models);
    }

    private void startSound(byte[] sound) {
        this.sound = sound;
        // The sample rate is set before createRenderer.
        ArraySorter.sampleRate = 22050;
        Config2.mixerSetting = Thread.NORM_PRIORITY;
        audio = FileLoader.createRenderer(2048, this, 0, 95, context);
        sounds = new BufferStream();
        // readFrames adds a chunk to sounds for each chat line, so the mixer plays it.
        audio.setSource(27647, sounds);
    }

    /**
     * Sends the login frame for the filtered name, waits for the server's reply, then keys the stream.
     */
    private void connect(String name) throws IOException {
        stream = new BufferedSocketStream(new Socket(host, port), this);
        Random random = new Random();
        // The four seeds travel inside the RSA block and later key the stream, so both ends share
        // them.
        int[] seeds = { random.nextInt(), random.nextInt(), random.nextInt(), random.nextInt() };
        PacketBuffer block = new PacketBuffer(100);
        block.writeByte(10, (byte) -103);
        for (int seed : seeds) block.writeInt(seed, (byte) -76);
        ImageSource.requestHeader(true, block);
        // Only the block is encrypted, with exponent 65537 and Errors.modulus; the name after it
        // is sent as plain text.
        block.encryptRsa(19179, BigInteger.valueOf(65537), Errors.modulus);
        FontData.userId = PixelRenderer.hashName((byte) -68, name);
        // The login frame holds the encrypted block, then the name as a C string.
        stream.writeFrame(true, LOGIN);
        stream.buffer.writeBytes(0, true, block.position, block.data);
        stream.buffer.writeCString(true, name);
        stream.flushPacket(0);
        Checksum reply = new Checksum(5000);
        // Any reply frame ends the wait and its content is not checked; pending output is flushed
        // while waiting, and with no reply this loops forever.
        while (stream.readFrame(reply, (byte) -104) == 0) {
            stream.flushIfReady(0, (byte) -65);
            PacketStream.sleepMillis((byte) -92, 20L);
        }
        // Keys are set only after the reply, so the login frame and reply are unkeyed.
        stream.setCipherKeys(0, seeds);
        username = name;
        updateStatus(Texture.state, "Logged in as " + name, 0);
    }

    /**
     * Loop passes since the last keepalive.
     */
    private int idle;

    private void readFrames() throws IOException {
        Checksum frame = new Checksum(5000);
        // Reads every complete frame that is waiting; a result of 0 or less ends the batch.
        for (int length; (length = stream.readFrame(frame, (byte) -104)) > 0;) {
            // The first byte goes through decodeByte to give the id, and the payload starts at
            // position 1.
            int id = stream.decodeByte(0, frame.data[0] & 0xff);
            frame.position = 1;
            if (id == CHAT) {
                String text = ChainedException.readPacketString(frame, 99);
                synchronized (chat) {
                    chat.add(AudioOutput.formatMessage(4, -3830, text, username));
                    // Keeps five lines: a sixth removes the oldest.
                    if (chat.size() > 5) chat.remove(0);
                }
                // Each chat line plays the whole chat sample once through a new chunk.
                if (sound != null) sounds.addChunk(new Chunk(0, sound, 0, sound.length), 0, sound.length);
            }
        }
        // Every 100th call sends an empty KEEPALIVE frame and resets the count.
        if (++idle >= 100) {
            idle = 0;
            stream.writeFrame(true, KEEPALIVE);
            stream.flushPacket(0);
        }
        // Flushes anything still buffered, even when nothing was read.
        stream.flushIfReady(0, (byte) -65);
    }

    private void sendLines() throws IOException {
        String line;
        while ((line = nextLine()) != null) {
            // Typed lines are at most 80 characters; writeString returns the bytes it used in this
            // buffer.
            byte[] text = new byte[100];
            int length = HuffmanCodec.writeString(text, (byte) -94, line.length(), 0, 0, line);
            stream.writeFrame(true, CHAT);
            // The frame holds the plain length as a smart, then the Huffman-coded bytes.
            stream.buffer.writeSmart(length, 1669061320);
            // encode returns the bytes it wrote, and position is moved past them by hand.
            stream.buffer.position += Codec.huffman.encode(0, 8, stream.buffer.data, stream.buffer.position, length, text);
            stream.flushPacket(0);
        }
    }

    /**
     * Takes queued lines oldest first, under the same lock the key listener uses.
     */
    private String nextLine() {
        synchronized (outgoing) {
            return outgoing.isEmpty() ? null : outgoing.remove(0);
        }
    }

    /**
     * Runs on the AWT event thread, while the loop thread reads outgoing and paint reads typed.
     */
    private KeyAdapter keys() {
        return new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // Enter queues a non-empty line; on an empty line it only clears.
                if (c == '\n' || c == '\r') {
                    if (typed.length() > 0) {
                        synchronized (outgoing) {
                            outgoing.add(typed);
                        }
                    }
                    typed = "";
                } else if (c == '\b') {
                    if (typed.length() > 0) typed = typed.substring(0, typed.length() - 1);
                } else if (GameFrame.isAllowedChar(c, 0) && typed.length() < 80) {
                    typed += c;
                }
            }
        };
    }

    /**
     * Draws everything to the back buffer first, then copies it in one drawImage.
     */
    public void paint(Graphics graphics) {
        // Component.createImage returns null when the component is not displayable, so a
        // BufferedImage is used instead.
        if (offscreen == null) offscreen = createImage(512, 384);
        if (offscreen == null) offscreen = new BufferedImage(512, 384, BufferedImage.TYPE_INT_RGB);
        Graphics g = offscreen.getGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, 512, 384);
        // The logo shows centred 60 pixels down until loading finishes.
        if (loaded && renderer != null) {
            renderer.draw(g, 0, 0);
        } else if (logo != null) {
            g.drawImage(logo, (512 - logo.getWidth(null)) / 2, 60, null);
        }
        g.setColor(Color.white);
        g.drawString(status, 10, 320);
        synchronized (chat) {
            // Chat lines start at (300, 100), 15 pixels apart.
            for (int i = 0; i < chat.size(); i++) g.drawString(chat.get(i), 300, 100 + 15 * i);
        }
        g.setColor(Color.yellow);
        // The input line ends with "*" as a cursor.
        g.drawString(username + ": " + typed + "*", 10, 350);
        g.dispose();
        graphics.drawImage(offscreen, 0, 0, null);
    }

    /**
     * Renders c with AWT into a mask and stores it in FontData.glyphData at Crc64Table.blockIndex,
     * with its 9-byte header at index * 9: mask offset (3 bytes), width, height, left, top,
     * advance and line height.
     */
    static final boolean drawGlyph(int index, char c, Font font, boolean bold, Component component, FontMetrics metrics, byte k, int slot) {
        int ascent = metrics.getMaxAscent();
        int lineHeight = ascent + metrics.getMaxDescent();
        int advance = metrics.charWidth(c) + (bold ? 1 : 0);
        // Two extra columns and one extra row leave room for the bold copy drawn one pixel right.
        BufferedImage image = new BufferedImage(advance + 2, lineHeight + 1, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setFont(font);
        g.setColor(Color.white);
        // The baseline sits at the max ascent, so the tallest glyph starts at row 0.
        g.drawString(String.valueOf(c), 0, ascent);
        if (bold) g.drawString(String.valueOf(c), 1, ascent);
        g.dispose();
        // The box takes every pixel whose low (blue) byte is over 127, white text on black.
        int left = image.getWidth(), top = image.getHeight(), right = -1, bottom = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xff) > 127) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A blank glyph, such as a space, gets width and height 0 at (0, 0) and keeps only its
        // advance and line height.
        if (right < 0) left = top = 0;
        int width = right < 0 ? 0 : right - left + 1;
        int height = right < 0 ? 0 : bottom - top + 1;
        int offset = Crc64Table.blockIndex;
        byte[] glyphs = FontData.glyphData;
        if (offset + width * height > glyphs.length) return false;
        // Each field is cut to its low byte, so width, left, top, advance and line height must
        // stay below 256; the offset keeps 24 bits.
        byte[] header = { (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset, (byte) width, (byte) height, (byte) left, (byte) top, (byte) advance, (byte) lineHeight };
        System.arraycopy(header, 0, glyphs, index * 9, 9);
        for (int y = 0; y < height; y++) {
            // The mask is row by row, one byte per pixel: 1 where lit, 0 where not.
            for (int x = 0; x < width; x++) glyphs[offset++] = (byte) ((image.getRGB(left + x, top + y) & 0xff) > 127 ? 1 : 0);
        }
        // The next glyph's mask starts right after this one.
        Crc64Table.blockIndex = offset;
        return true;
    }

    /**
     * height and k are not read; code 3, for example, draws slot 4003 scaled into left..right by
     * top..bottom.
     */
    final void drawSpriteRange50000(int k, int left, int bottom, int right, int height, int code, int top) {
        // Each range's sprites are a block of renderer slots: 1000 + code for 5000..19999, 2000 + code
        // for 20000..39999, 3000 + code for 40000..49999 and 4000 + code from 50000.
        renderer.drawSprite(4000 + code, bottom, true, right, left, top);
    }

    /**
     * height and k are not read; code 3 draws slot 3003.
     */
    final void drawSpriteRange40000(int k, int bottom, int left, int right, int code, int top, int height) {
        renderer.drawSprite(3000 + code, bottom, true, right, left, top);
    }

    /**
     * width, height and k are not read; code 3 draws slot 2003.
     */
    final void drawSpriteRange20000(int top, int k, int code, int right, int width, int height, int bottom, int left) {
        renderer.drawSprite(2000 + code, bottom, true, right, left, top);
    }

    /**
     * width, height and k are not read; code 3 draws slot 1003.
     */
    final void drawSpriteRange5000(byte k, int top, int code, int width, int height, int right, int left, int bottom) {
        renderer.drawSprite(1000 + code, bottom, true, right, left, top);
    }
}
