/**
 * Returns millisecond time that never goes backward: when System.currentTimeMillis falls below the
 * last reading, the drop is added to offsetMillis, so that result equals the previous one and
 * later ones rise from it. Calls are synchronized.
 */
public final class TimeSource {
    private static long offsetMillis;
    private static long lastMillis;

    public static final synchronized long currentTime(int dummy) {
        try {
            // Throws when (-28 - dummy) / 63 is zero, so values from -90 to 34 fail.
            int check = -78 / ((-28 - dummy) / 63);
        } catch (RuntimeException ex) {
                throw ex;
        }

        long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis < lastMillis) {
            offsetMillis += -currentTimeMillis + lastMillis;
        }

        lastMillis = currentTimeMillis;
        return currentTimeMillis + offsetMillis;
    }

    private TimeSource() {
    }
}
