package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's JavaScript bridge: the window of an applet, whose calls are printed.
 */
public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String function, Object[] args) {
        System.out.println("JavaScript call: " + function);
        return null;
    }
}
