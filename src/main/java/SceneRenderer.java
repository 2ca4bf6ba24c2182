import java.util.ArrayList;

/**
 * Holds the models of the scene. The 3D rasterizer is not part of this program.
 */
final class SceneRenderer {
    static boolean[] enabledFlags = new boolean[50];
    static Texture renderMode = new Texture("RENDER", 1);
    static DebugUtil wtiMode = new DebugUtil("WTI", 5);
    ArrayList<SignedByteMath> models = new ArrayList<>();

    final void addModel(SignedByteMath model, int k) {
        models.add(model);
    }

    final void clear(byte k) {
        models.clear();
    }

    /**
     * The 24-bit RGB of a colour packed by PackUtil.packCoords, -1 - (red / 8 * 1024 + green / 8 *
     * 32 + blue / 8), with 5 bits a channel: packCoords(0, 255, 29319, 128), blue 0, red 255, green
     * 128, gives 0xf88000. Texture numbers (0 and up) have no colour here and give 0.
     */
    final int resolveColour(int colour, byte k) {
        if (colour >= 0) return 0;
        int packed = -1 - colour;
        return (packed >> 10 & 31) << 19 | (packed >> 5 & 31) << 11 | (packed & 31) << 3;
    }
}
