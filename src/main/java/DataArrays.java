/**
 * Holds one shared static int array, values, and no methods.
 */
final class DataArrays {
    static int[] values;
}
