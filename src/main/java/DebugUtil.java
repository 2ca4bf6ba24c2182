/*
 * Condenses a throwable's printed stack trace into one line of frame names with line numbers,
 * followed by "| " and the trace's first line. For a ChainedException the text starts with its
 * message and " | ", and the trace comes from its cause. The class also holds static tables and
 * counters, and a slot set by the constructor.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

final class DebugUtil {
	int slot;
	static int[] lookupTable;
	/**
	 * Always ends in an exception: the IllegalStateException is caught at once and rethrown
	 * through Errors.wrapError with the tag "ca.toString()".
	 */
	public final String toString() {
		try {
			hitCount++;
			throw new IllegalStateException();
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ca.toString()");
		}
	}
	static CacheFile indexCache = null;
	static Context handler;
	static String messages[] = { "Enter number of items to offer and press enter" };
	static int hitCount;
	static int errorCount;
	static int[] table;
	static int VERSION = 114;
	static int callCount;
	DebugUtil(String name, int slot) {
		try {
			this.slot = slot;
		} catch (RuntimeException runtimeexception) {
			throw Errors.wrapError(runtimeexception, "ca.<init>(" + (name != null ? "{...}" : "null") + ',' + slot + ')');
		}
	}

	/**
	 * Returns null when i is below 27. When client.flowFlag is set, the prefix is dropped and only
	 * one frame is read.
	 */
	static final String formatStackTrace(int i, Throwable throwable) throws IOException {
		boolean flowFlag = client.flowFlag;
		try {
			errorCount++;
			String s;
			if (throwable instanceof ChainedException) {
				ChainedException chained = (ChainedException) throwable;
				s = (new StringBuilder()).append(chained.message).append(" | ").toString();
				throwable = chained.cause;
				if (flowFlag)
					s = "";
			} else
				s = "";
			StringWriter stringwriter = new StringWriter();
			if (i < 27)
				return null;
			PrintWriter printwriter = new PrintWriter(stringwriter);
			throwable.printStackTrace(printwriter);
			printwriter.close();
			String s1 = stringwriter.toString();
			BufferedReader bufferedreader = new BufferedReader(new StringReader(s1));
			// The first printed line is kept aside and appended at the end, after "| ".
			String s2 = bufferedreader.readLine();
			// condense each stack frame to its method name and line number
			do {
				String s3 = bufferedreader.readLine();
				if (s3 == null)
					break;
				int j = s3.indexOf('(');
				int k = s3.indexOf(')', 1 + j);
				String s4;
				if (j != -1){
					s4 = s3.substring(0, j);
                    if(flowFlag) {
                        s4 = s3;
                    }
				}
				else
					s4 = s3;
				s4 = s4.trim();
				// Keeps only the token after the last space and tab, so "\tat
				// Foo.bar(Foo.java:42)" becomes "Foo.bar".
				s4 = s4.substring(1 + s4.lastIndexOf(' '));
				s4 = s4.substring(1 + s4.lastIndexOf('\t'));
				s = (new StringBuilder()).append(s).append(s4).toString();
				if (j != -1 && k != -1) {
					int l = s3.indexOf(".java:", j);
					// This holds when l >= 0; substring(l + 5, k) starts at the colon, so ":42" is
					// appended, giving "Foo.bar:42 ".
					if (~l <= -1)
						s = (new StringBuilder()).append(s).append(s3.substring(l - -5, k)).toString();
				}
				s = (new StringBuilder()).append(s).append(' ').toString();
			} while (!flowFlag);
			s = (new StringBuilder()).append(s).append("| ").append(s2).toString();
			return s;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}
}
