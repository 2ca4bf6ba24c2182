/*
 * Checks how errors are condensed into one line and reported. A throwable chain is formatted as
 * frames and messages separated by " | ", and reportError prints that line after "Error: ".
 * callJavascript is observed only through what it prints. The stdout helper captures standard
 * output around one call. boom builds an exception with a fixed two-frame stack, so the expected
 * strings never depend on where the test runs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {

    /**
     * Runs the call with System.out swapped for a UTF-8 buffer. The finally block restores the old
     * stream even when the call throws, so later tests still print normally. Platform line
     * separators become "\n" so the expected strings hold everywhere.
     */
    static String stdout(Executable run) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            run.execute();
        } finally {
            System.setOut(old);
        }
        return bytes.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }

    static RuntimeException boom() {
        RuntimeException ex = new RuntimeException("boom");
        ex.setStackTrace(new StackTraceElement[] { new StackTraceElement("a.B", "c", "B.java", 42),
                new StackTraceElement("d", "e", null, -1) });
        return ex;
    }

    @Test
    void stackTraceCondensesToOneLine() throws Exception {
        String trace = "a.B.c:42 d.e | java.lang.RuntimeException: boom";
        assertEquals(trace, DebugUtil.formatStackTrace(65, boom()));
        // Each wrapError puts its label in front of the trace, with the inner label first: x.Y(1)
        // z.W().
        ChainedException chained = Errors.wrapError(Errors.wrapError(boom(), "x.Y(1)"), "z.W()");
        assertEquals("x.Y(1) z.W() | " + trace, DebugUtil.formatStackTrace(65, chained));
    }

    @Test
    void reportWithoutAppletOnlyPrints(@TempDir File dir) throws Throwable {
        // DebugUtil.handler is static, so it is saved here and restored in finally for the other
        // tests.
        Context saved = DebugUtil.handler;
        DebugUtil.handler = new Context(null, dir);
        try {
            // The %0a in the message comes out as a real newline in the printed line.
            String out = stdout(() -> CacheFile.reportError(115, "login%0aagain", Errors.wrapError(boom(), "q.R(3)")));
            assertEquals("Error: q.R(3) | a.B.c:42 d.e | java.lang.RuntimeException: boom | login\nagain\n", out);
            assertEquals("Error: plain\n", stdout(() -> CacheFile.reportError(115, "plain", null)));
        } finally {
            DebugUtil.handler = saved;
        }
    }

    @Test
    void callJavascriptReachesTheBrowserWindow() throws Throwable {
        // With -100 the call returns null and prints something containing the function name. With
        // -90 it prints nothing.
        assertTrue(stdout(() -> assertNull(JsBridge.callJavascript("loggedout", null, (byte) -100))).contains("loggedout"));
        assertEquals("", stdout(() -> JsBridge.callJavascript("loggedout", null, (byte) -90)));
    }
}
