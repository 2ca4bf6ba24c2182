/**
 * Holds shared static int arrays, int lists and String arrays; no methods.
 */
final class DataBuffers {
    static int[] scratchBuffer;
    static int[] byteValues;
    static String[] dataNames;
    static int[] scratchIndices;
    static int[][] byteLists;
    static String[] texts;
}
