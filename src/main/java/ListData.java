/**
 * Holds a shared static int array, values, and an int count.
 */
final class ListData {
    static int[] values;
    static int count;
}
