/**
 * Holds one shared static String array, stringTable, and no methods.
 */
final class StringTable {
    static String[] stringTable;
}
