import java.awt.Component;
import java.awt.image.IndexColorModel;

/**
 * A 2D surface of int pixels with sprites, shown on a Graphics.
 */
class BitmapFont {
    static IndexColorModel colorModel;
    static String[] entries = new String[5000];

    BitmapFont(int width, int height, int spriteCount, Component component) {
    }

    final void clear(int k) {
    }

    final void drawHorizontalLine(int y, byte k, int length, int x, int colour) {
    }

    final void drawVerticalLine(int colour, int k, int y, int x, int length) {
    }

    final void setPixel(boolean k, int colour, int y, int x) {
    }

    final void copyToSprite(int width, int x, boolean k, int height, int y, int sprite) {
    }

    void drawSprite(int sprite, int height, boolean k, int width, int x, int y) {
    }
}
