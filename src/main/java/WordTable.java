/**
 * Holds a shared int array, wordTable, String labels and a count.
 */
final class WordTable {
    static int[] wordTable;
    static String[] labels;
    static int count;
}
