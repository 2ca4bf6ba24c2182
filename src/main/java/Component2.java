import java.applet.Applet;
import java.awt.Graphics;

/**
 * The applet shell: runs the client's threads and shows the loading text or the current frame.
 */
abstract class Component2 extends Applet implements Runnable {
    static String[] strings;
    static int[] thumbs;
    static boolean flagged;

    final void register(byte k, Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    void updateStatus(int state, String text, int k) {
    }

    public void paint(Graphics graphics) {
    }
}
