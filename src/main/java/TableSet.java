/**
 * Holds shared int[][] tables, a count and a String array of names.
 */
final class TableSet {
    static int[][] tables;
    static int count;
    static String[] names;
}
