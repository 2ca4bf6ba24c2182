import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;

public final class client extends Component2 {
    static boolean flowFlag;
    static boolean controlFlag;
    static boolean altFlow;
    static boolean opcode;
    static boolean debug;
    static String[] hints;
    Renderer renderer;

    static final boolean drawGlyph(int index, char c, Font font, boolean bold, Component component, FontMetrics metrics, byte k, int slot) {
        return true;
    }

    final void drawSpriteRange50000(int k, int left, int bottom, int right, int height, int code, int top) {
        // Each range's sprites are a block of renderer slots: 1000 + code for 5000..19999, 2000 + code
        // for 20000..39999, 3000 + code for 40000..49999 and 4000 + code from 50000.
        renderer.drawSprite(4000 + code, bottom, true, right, left, top);
    }

    final void drawSpriteRange40000(int k, int bottom, int left, int right, int code, int top, int height) {
        renderer.drawSprite(3000 + code, bottom, true, right, left, top);
    }

    final void drawSpriteRange20000(int top, int k, int code, int right, int width, int height, int bottom, int left) {
        renderer.drawSprite(2000 + code, bottom, true, right, left, top);
    }

    final void drawSpriteRange5000(byte k, int top, int code, int width, int height, int right, int left, int bottom) {
        renderer.drawSprite(1000 + code, bottom, true, right, left, top);
    }

    public void run() {
    }
}
