/**
 * Packs coordinates into one int and tests a DebugUtil against four known instances. packCoords
 * works only with key 29319 and returns 68 otherwise. isOneOf matches by reference against wtrc,
 * SharedTagsA.sharedMode, MapBuilder.wtwipMode and SceneRenderer.wtiMode.
 */
final class PackUtil {
    static final int packCoords(int x, int y, int key, int z) {
        try {
            packCount++;
            if (key != 29319) { return 68; }
            // This equals ~(x/8 + 32 * (z/8) + 1024 * (y/8)) with truncating division: x 16, y 8,
            // z 24 give 1122, so the result is -1123.
            return -(32 * (z / 8)) + -(y / 8 * 1024) + (-1 - x / 8);
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("nb.B(").append(x).append(',').append(y).append(',').append(key).append(',').append(z).append(')').toString());
        }
    }

    static final boolean isOneOf(int mode, DebugUtil util) {
        try {
            matchCount++;
            if (mode != 44) {
                packCoords(-41, -53, -6, 38);
            }
            if (wtrc != util && SharedTagsA.sharedMode != util && util != MapBuilder.wtwipMode && SceneRenderer.wtiMode != util) {
                return false;
            }
            return true;
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("nb.A(").append(mode).append(',').append(util != null ? "{...}" : "null").append(')').toString());
        }
    }
    static int packCount;
    static int matchCount;
    static DebugUtil wtrc = new DebugUtil("WTRC", 1);
    static int[] buffer;
    static int[] lookup;
    static int[] scratch;
    static int[] objectType;
    static int[] wallHeight;
    static int[] values;
}
