/**
 * Holds one shared static int array, values, and no methods.
 */
final class Cache {
    static int[] values;
}
