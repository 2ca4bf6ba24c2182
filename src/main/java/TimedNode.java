/**
 * A queued event of a BufferStream: due after delay samples, then asked for its next delay.
 */
abstract class TimedNode extends ContentNode {
    int delay;

    abstract int nextDelay(BufferStream stream);

    abstract void release(boolean keep);
}
