/**
 * Holds one shared static String array, tags, and no methods.
 */
final class Tags {
    static String[] tags;
}
