final class CharSets {
    static int count;
    static int[] ids;
    /**
     * The characters besides letters and digits that AudioOutput.toAsciiChar turns into a name
     * character.
     */
    static char[] specialChars = { 32, 160, 95, 45, 224, 225, 226, 228, 227, 192, 193, 194, 196, 195, 232, 233, 234,
            235, 200, 201, 202, 203, 237, 238, 239, 205, 206, 207, 242, 243, 244, 246, 245, 210, 211, 212, 214, 213,
            249, 250, 251, 252, 217, 218, 219, 220, 231, 199, 255, 376, 241, 209, 223 };
}
