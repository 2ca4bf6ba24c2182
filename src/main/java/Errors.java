/*
 * Wraps runtime failures into a ChainedException whose message gathers one context string per
 * rethrow, computes a checksum over a byte array, and holds shared static tables including a
 * character map built at class load.
 */
import java.math.BigInteger;

final class Errors {
    static int table[];
    static String[] labels;
    int depth;

    static int wrapCount;

    static int intReadPos;
    boolean closed;
    static BigInteger modulus = new BigInteger("7162900525229798032761816791230527296329313291232324290237849263501208207972894053929065636522363163621000728841182238772712427862772219676577293600221789");
    SignedByteMath parent;
    static GameFrame stream = null;
    static int checksumCount;

    static int[] roofHeight;

    static int mark = 0;

    /**
     * If the throwable is already a ChainedException its message gets the new context appended
     * after a space, so a failure passing through three methods carries all three tags, innermost
     * first.
     */
    static final ChainedException wrapError(Throwable throwable, String context) {
        try {
            ChainedException wrapped;
            wrapCount++;
            if (!(throwable instanceof ChainedException)) {
                wrapped = new ChainedException(throwable, context);
            } else {
                wrapped = (ChainedException) throwable;
                wrapped.message = wrapped.message + ' ' + context;
            }

            return wrapped;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    static final int checksum(byte check, byte[] data, int length) {
        try {
            if (check != 63) {
                wrapError(null, null);
            }
            checksumCount++;
            return Checksum.calculate((byte) -94, 0, length, data);
        } catch (RuntimeException ex) {
            throw wrapError(ex,
                    "e.B(" + check + ',' + (data != null ? "{...}" : "null") + ',' + length + ')');
        }
    }

    int offset;

    public Errors() {
        this.closed = false;
    }

    int length;
    int capacity;
    int height;
    int stride;
    int phase = 0;
    int width;
    int flags;
    int marker = -1;
    int start;
    int end;
    private static char[] charMap;
    int position;
    int limit;
    int index;

    static{
        labels = new String[100];
        charMap = new char[256];

        // ~i > -257 means i < 256, so every code from 0 to 255 first maps to itself; the
        // punctuation entries below are then given their own characters again, leaving the map an
        // identity.
        for(int i = 0; ~i > -257; ++i) {
            charMap[i] = (char)i;
        }

        charMap[42] = '*';
        charMap[47] = '/';
        charMap[92] = '\\';
        charMap[45] = '-';
        charMap[59] = ';';
        charMap[33] = '!';
        charMap[46] = '.';
        charMap[43] = '+';
        charMap[61] = '=';
        charMap[124] = '|';
        charMap[34] = '"';
        charMap[44] = ',';

    }
}
