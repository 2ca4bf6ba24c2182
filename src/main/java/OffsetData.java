/**
 * Holds one shared static int array, offsets, and no methods.
 */
final class OffsetData {
    static int[] offsets;
}
