import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;

/**
 * A 2D surface of int RGB pixels, width by height, with sprite slots, shown on a Graphics.
 */
class BitmapFont {
    static IndexColorModel colorModel;
    static String[] entries = new String[5000];
    int width;
    int height;
    int[] pixels;
    int[][] spritePixels;
    int[] spriteWidth;
    int[] spriteHeight;
    private BufferedImage image;

    /** The component is not read: the surface is an image of its own. */
    BitmapFont(int width, int height, int spriteCount, Component component) {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        spritePixels = new int[spriteCount][];
        spriteWidth = new int[spriteCount];
        spriteHeight = new int[spriteCount];
    }

    final void clear(int k) {
        java.util.Arrays.fill(pixels, 0);
    }

    final void drawHorizontalLine(int y, byte k, int length, int x, int colour) {
        java.util.Arrays.fill(pixels, y * width + x, y * width + x + length, colour);
    }

    final void drawVerticalLine(int colour, int k, int y, int x, int length) {
        for (int i = 0; i < length; i++) pixels[(y + i) * width + x] = colour;
    }

    final void setPixel(boolean k, int colour, int y, int x) {
        pixels[y * width + x] = colour;
    }

    /** Copies the width by height rectangle at (x, y) into sprite slot sprite. */
    final void copyToSprite(int width, int x, boolean k, int height, int y, int sprite) {
        int[] copy = new int[width * height];
        for (int row = 0; row < height; row++) System.arraycopy(pixels, (y + row) * this.width + x, copy, row * width, width);
        spritePixels[sprite] = copy;
        spriteWidth[sprite] = width;
        spriteHeight[sprite] = height;
    }

    /** Draws sprite slot sprite scaled into left..right by top..bottom (ends excluded), clipped to the surface. */
    void drawSprite(int sprite, int bottom, boolean k, int right, int left, int top) {
        int w = spriteWidth[sprite];
        int h = spriteHeight[sprite];
        for (int y = Math.max(top, 0); y < Math.min(bottom, height); y++) {
            for (int x = Math.max(left, 0); x < Math.min(right, width); x++) {
                pixels[y * width + x] = spritePixels[sprite][(y - top) * h / (bottom - top) * w + (x - left) * w / (right - left)];
            }
        }
    }

    /** Shows the surface with its top left corner at (x, y). */
    final void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, null);
    }
}
