/**
 * Holds static maxSize and count ints and a shared int array, levels.
 */
final class Sequences {
    static int maxSize;
    static int count;
    static int[] levels;
}
