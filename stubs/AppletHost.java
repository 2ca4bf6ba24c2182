import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * Stand-in for the browser that hosts the applet: shows client as an applet in a window, with the
 * content URL (system property client.content) as its code base and document base.
 */
final class AppletHost implements AppletStub {
    private final URL codeBase;

    AppletHost(URL codeBase) {
        this.codeBase = codeBase;
    }

    public static void main(String[] args) throws Exception {
        client applet = new client();
        applet.setStub(new AppletHost(new URL(System.getProperty("client.content", "http://127.0.0.1:8080/"))));
        Frame window = new Frame("Game client");
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        window.add(applet);
        window.setSize(512, 384);
        window.setVisible(true);
        window.setSize(512 + window.getInsets().left + window.getInsets().right, 384 + window.getInsets().top + window.getInsets().bottom);
        applet.init();
        applet.start();
        applet.requestFocus();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    /**
     * Every name gives null here, whereas a browser's stub returns the value of the applet's param
     * tag.
     */
    public String getParameter(String name) {
        return null;
    }

    /**
     * Null here, where a browser supplies an AppletContext.
     */
    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
