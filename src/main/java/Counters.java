/**
 * Holds one shared static int counter, total, and no methods.
 */
final class Counters {
    static int total;
}
