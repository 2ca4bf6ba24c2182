/**
 * Holds one shared static int array, roofColour, and no methods.
 */
final class RoofData {
    static int[] roofColour;
}
