/**
 * Holds one shared static int, count, and no methods.
 */
final class Totals {
    static int count;
}
