/**
 * Holds one shared static int array, blocking, and no methods.
 */
final class WallInfo {
    static int[] blocking;
}
