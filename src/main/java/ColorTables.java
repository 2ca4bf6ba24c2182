/**
 * Holds one shared static int array, wallFrontTexture, and no methods.
 */
final class ColorTables {
    static int[] wallFrontTexture;
}
