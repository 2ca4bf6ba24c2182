final class Sequences {
    static int maxSize;
    static int sequence2;
    static int[] levels;
}
