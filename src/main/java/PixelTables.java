/**
 * Holds four shared static int arrays and no methods.
 */
final class PixelTables {
    static int[] paletteTable;
    static int[] pixelTable;
    static int[] sampleTable;
    static int[] intTable;
}
