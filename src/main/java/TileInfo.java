/**
 * Holds one shared static int array, objectWidth, and no methods.
 */
final class TileInfo {
    static int[] objectWidth;
}
