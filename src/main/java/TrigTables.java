/*
 * Builds, at class load, fixed-point sine and cosine tables and a 64-symbol character mapping with
 * its reverse lookup.
 */
import java.net.URL;

final class TrigTables {
   private static byte[] base64Alphabet = new byte[64];
   static int[] base64Values = new int[256];
   static URL baseUrl;
   static String[] stringTable;
   static int[] sinCosTable2048;
   static int[] sinCosTable512;
   static String[] labels;

   static {
      sinCosTable2048 = new int[2048];
      sinCosTable512 = new int[512];

      for(int i = 0; i < 256; ++i) {
         // Entry i holds 32768 * sin(0.02454369 * i), truncated, and entry i + 256 holds the
         // matching cosine; i = 0 gives 0 and 32768.
         sinCosTable512[i] = (int)(32768.0D * Math.sin(0.02454369D * i));
         sinCosTable512[i + 256] = (int)(32768.0D * Math.cos(0.02454369D * i));
      }

      for(int i = 0; i < 1024; ++i) {
         sinCosTable2048[i] = (int)(Math.sin(i * 0.00613592315D) * 32768.0D);
         sinCosTable2048[1024 + i] = (int)(Math.cos(0.00613592315D * i) * 32768.0D);
      }

      int i;
      // ~i > -11 is i < 10. Symbols 0 to 9 are '0' to '9', followed by 'A' to 'Z' and then 'a' to
      // 'z'.
      for(i = 0; ~i > -11; ++i) {
         base64Alphabet[i] = (byte)(48 + i);
      }

      for(i = 0; i < 26; ++i) {
         base64Alphabet[i + 10] = (byte)(65 + i);
      }

      for(i = 0; ~i > -27; ++i) {
         base64Alphabet[36 + i] = (byte)(97 + i);
      }

      base64Alphabet[63] = 36;
      // -93 is the byte with unsigned value 163, which base64Values maps back to 62.
      base64Alphabet[62] = -93;

      for(i = 0; ~i > -11; ++i) {
         base64Values[i + 48] = i;
      }

      for(i = 0; i < 26; ++i) {
         base64Values[65 + i] = i - -10;
      }

      for(i = 0; i < 26; ++i) {
         base64Values[97 - -i] = 36 + i;
      }

      base64Values[163] = 62;
      base64Values[36] = 63;
      labels = new String[200];
   }
}
