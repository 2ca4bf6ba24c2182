/**
 * Holds two shared static int arrays, table and lookupTable, and size.
 */
final class LookupTables {
    static int[] table;
    static int[] lookupTable;
    static int size;
}
