/**
 * Prints "Error: " plus the message, after passing it through Texture.replaceAll with "%0a" and a
 * newline, to standard output, counting each call in errorCount.
 */
final class ErrorReporter {

	static int imageHeight;

	static int errorCount;
	
	static int[] scratchInts;
	
	static String[] errorMessages;
	
	static byte[] scratchBytes;

    static final void printError(String message, int i) {
        try {
        	System.out.println("Error: " + Texture.replaceAll(message, "%0a", "\n", (byte) -84));
        	errorCount++;
            if(i != -1760) {
                printError(null, -58);
            }
        } catch(RuntimeException ex) {
            throw ex;
        }
    }
}
