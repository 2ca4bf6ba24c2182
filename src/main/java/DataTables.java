/**
 * Holds two shared static int arrays: wallBackTexture and decorationBlocking.
 */
final class DataTables {
    static int[] wallBackTexture;
    static int[] decorationBlocking;
}
