/**
 * Reads from HuffmanCodec.scratchBytes starting at the shared cursor Crc64Table.readPos, each byte
 * becoming the char with its unsigned value, and stops at a zero byte; the cursor ends just past
 * that zero, so consecutive calls read consecutive strings.
 */
final class NullTermStringReader {
	static int readCount;
	static String[] strings;
	static int[] codes;
	static int[] tables;
	static int[] decorationColour;
	static Texture stringHelper;

    // Reads a zero-terminated string from the shared byte buffer
    static final String readString(int code) {
        try {
        	readCount++;
        	if(code != -7122) {
        		readString(-97);
        	}
        	String str = "";
    		
    		while(HuffmanCodec.scratchBytes[Crc64Table.readPos] != 0) {
    			str += (char) (HuffmanCodec.scratchBytes[Crc64Table.readPos++] & 0xff);
    		}
    		
    		Crc64Table.readPos++;
            
            return str;
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, new StringBuilder("kb.A(").append(code).append(')').toString());
        }
    }
}
