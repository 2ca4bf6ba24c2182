/**
 * Holds the models of the scene. The 3D rasterizer is not part of this program.
 */
final class SceneRenderer {
    static boolean[] enabledFlags = new boolean[50];
    static Texture renderMode = new Texture("RENDER", 1);
    static DebugUtil wtiMode = new DebugUtil("WTI", 5);

    final void addModel(SignedByteMath model, int k) {
    }

    final void clear(byte k) {
    }

    final int resolveColour(int colour, byte k) {
        return 0;
    }
}
