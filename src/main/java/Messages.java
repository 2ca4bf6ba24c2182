/**
 * Static string tables, including one item-removal prompt, and three int arrays.
 */
final class Messages{
    static String[] labels = new String[100];
    static String[] messages={
            "Enter number of items to remove and press enter",
    };
    static int[] counts;
    static int[] offsets;
    static int[] indices;
}
