/**
 * Holds three shared static int arrays: offsets, values and byteValues.
 */
final class Offsets {
    static int[] offsets;
    static int[] values;
    static int[] byteValues;
}
