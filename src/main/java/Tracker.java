/**
 * Holds one shared static int array, values, and no methods.
 */
final class Tracker {
    static int[] values;
}
