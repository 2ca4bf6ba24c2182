/**
 * Holds the shared HuffmanCodec that run builds from the codes.dat entry.
 */
final class Codec {
    static HuffmanCodec huffman;
}
