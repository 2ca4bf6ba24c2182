import java.applet.Applet;
import java.awt.Component;
import java.awt.Graphics;

/**
 * The applet shell: starts the client's threads and keeps the loading text, which the client
 * draws with its frame, in its own window (frame) when run as an application, else on the applet.
 */
abstract class Component2 extends Applet implements Runnable {
    static String[] strings;
    static int[] thumbs;
    static boolean flagged;
    GameFrame frame;
    String status = "Loading...";

    final void startDaemon(byte k, Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows text as the loading status.
     */
    void updateStatus(int state, String text, int k) {
        status = text;
        redraw();
    }

    /**
     * The component that shows the client: its window, or the applet itself.
     */
    final Component target() {
        return frame != null ? frame : this;
    }

    final void redraw() {
        Graphics graphics = target().getGraphics();
        if (graphics != null) {
            paint(graphics);
            graphics.dispose();
        }
    }

    public void update(Graphics graphics) {
        paint(graphics);
    }
}
