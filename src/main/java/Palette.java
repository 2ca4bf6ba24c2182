/**
 * Holds a shared static int array, palette, and an int[][] lists.
 */
final class Palette {
    static int[] palette;
    static int[][] lists;
}
