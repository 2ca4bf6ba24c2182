/*
 * Ties the client to the platform: the applet (null when run as an application), the system event
 * queue, the two disk cache files and daemon threads. openUrl and UrlDownload both run their work
 * through startThread, and results come back through volatile fields the caller polls. The
 * dispatcher is made once, on first request.
 */
import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * The platform layer: the applet, its event queue, the disk cache files, URL requests and threads.
 */
final class Context {
    static int ver;
    static int world;
    Applet applet;
    EventQueue eventQueue;
    FileStore dataFile;
    FileStore indexFile;
    private Dispatcher dispatcher;

    /**
     * If either file fails to open, both are left null, so callers see the disk cache as wholly
     * absent.
     */
    Context(Applet applet, File cacheFolder) {
        this.applet = applet;
        eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        try {
            // The result of mkdirs is ignored; a folder that cannot be made shows up as the
            // IOException below.
            cacheFolder.mkdirs();
            dataFile = new FileStore(new File(cacheFolder, "main_file_cache.dat"));
            indexFile = new FileStore(new File(cacheFolder, "main_file_cache.idx0"));
        } catch (IOException ex) {
            dataFile = null;
            indexFile = null;
        }
    }

    /**
     * Opens url on its own thread; the response's status tells when the stream is open or failed.
     */
    final ServerResponse openUrl(int k, final URL url) {
        // Status starts at 0, pending, and the thread moves it to 1 or 2.
        final ServerResponse response = new ServerResponse();
        startThread(new Runnable() {
            public void run() {
                try {
                    response.stream = new DataInputStream(url.openStream());
                    response.status = 1;
                } catch (Exception ex) {
                    // Any exception, not only an IOException, reports failure as status 2.
                    response.status = 2;
                }
            }
        }, 5, k);
        // Returns at once; the caller polls status.
        return response;
    }

    final Thread startThread(Runnable runnable, int priority, int k) {
        Thread thread = new Thread(runnable);
        // Daemon threads do not keep the JVM alive on their own.
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
        return thread;
    }

    /**
     * Synchronized so that concurrent first calls still share a single Dispatcher.
     */
    final synchronized Dispatcher getDispatcher(int k) {
        if (dispatcher == null) dispatcher = new Dispatcher();
        return dispatcher;
    }
}
