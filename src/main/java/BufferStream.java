/**
 * Mixes child streams held in nodes, splitting each bulk write or skip at the deadline of the
 * timed nodes held in queue. transformBulk and skip pass samples to every child until written
 * reaches remaining. They then shift all delays back by written, ask the due node for its next
 * delay through nextDelay, and either drop that node or reinsert it by delay. remaining is -1
 * while no deadline is pending, which lets whole blocks pass through unsplit.
 */
final class BufferStream extends StreamTransform {
    final StreamTransform nextChild() {
        return (StreamTransform) nodes.nextNode((byte) 67);
    }

    /**
     * Subtracts the samples consumed since the last rebase from every queued delay and from
     * remaining, so delays stay relative to the current position. When nothing has been written it
     * changes nothing.
     */
    private final void rebaseDelays() {
        if (written > 0) {
            for (TimedNode node = (TimedNode) queue.firstNode((byte) -125); node != null; node = (TimedNode) queue.nextNode((byte) -52)) {
                node.delay -= written;
            }
            remaining -= written;
            written = 0;
            return;
        }
    }

    /**
     * Synchronized with transformBulk and skip, so adding a stream cannot interleave with
     * their walks over nodes.
     */
    private final synchronized void addNode(StreamTransform stream) {
        nodes.addLast((byte) 107, stream);
    }

    private final void skipAll(int count) {
        for (StreamTransform stream = (StreamTransform) nodes.firstNode((byte) -103); stream != null; stream = (StreamTransform) nodes
                .nextNode((byte) -65)) {
            stream.skip(count);
        }
    }

    private final void writeSamples(int[] samples, int offset, int length) {
        for (StreamTransform stream = (StreamTransform) nodes.firstNode((byte) -128); stream != null; stream = (StreamTransform) nodes
                .nextNode((byte) 114)) {
            stream.transform(samples, offset, length);
        }
    }

    /**
     * Example: remaining 100, written 0 and length 150 write 100 samples, rebase so remaining
     * becomes 0, handle the due node, then loop on the other 50.
     */
    final synchronized void transformBulk(int[] samples, int offset, int length) {
        do {
            if (remaining < 0) {
                writeSamples(samples, offset, length);
                return;
            }
            if (written + length < remaining) {
                written += length;
                writeSamples(samples, offset, length);
                return;
            }
            // Reached only with remaining at 0 or above, which removeNode and insertNode set only
            // from a queued node's delay.
            int part = remaining - written;
            writeSamples(samples, offset, part);
            offset += part;
            length -= part;
            written += part;
            rebaseDelays();
            TimedNode node = (TimedNode) queue.firstNode((byte) -128);
            synchronized (node) {
                int result = node.nextDelay(this);
                // A negative delay ends the node: it is released and unlinked, and remaining is
                // reloaded from whatever stays queued.
                if (result < 0) {
                    node.delay = 0;
                    removeNode(node);
                } else {
                    node.delay = result;
                    insertNode(node.prev, node);
                }
            }
        } while (length != 0);
    }

    /**
     * After unlinking, remaining takes the delay of the node at queue.head.prev, or -1 once the
     * list holds only its head.
     */
    private final void removeNode(TimedNode node) {
        node.release(true);
        node.unlink(true);
        ContentNode next = queue.head.prev;
        if (next == queue.head) {
            remaining = -1;
            return;
        }
        remaining = ((TimedNode) next).delay;
    }

    /**
     * Splits its work the same way as transformBulk, but children advance through skip instead of
     * receiving samples.
     */
    final synchronized void skip(int count) {
        do {
            if (remaining < 0) {
                skipAll(count);
                return;
            }
            if (written + count < remaining) {
                written += count;
                skipAll(count);
                return;
            }
            int part = remaining - written;
            skipAll(part);
            count -= part;
            written += part;
            rebaseDelays();
            TimedNode node = (TimedNode) queue.firstNode((byte) -92);
            synchronized (node) {
                int result = node.nextDelay(this);
                if (result < 0) {
                    node.delay = 0;
                    removeNode(node);
                } else {
                    node.delay = result;
                    insertNode(node.prev, node);
                }
            }
        } while (count != 0);
    }

    // Moves the node so the queue stays ordered by delay.
    private final void insertNode(ContentNode cursor, TimedNode node) {
        for (; cursor != queue.head && ((TimedNode) cursor).delay <= node.delay; cursor = cursor.prev)
            ;
        NodeList.insertAfter(-11, cursor, node);
        // remaining is reloaded from the node at queue.head.prev after the move.
        remaining = ((TimedNode) queue.head.prev).delay;
    }

    final void addChunk(Chunk chunk, int offset, int length) {
        addNode(ChunkStream.create(chunk, offset, length));
    }

    final int voiceCount() {
        return 0;
    }

    final StreamTransform firstChild() {
        return (StreamTransform) nodes.firstNode((byte) -108);
    }

    private NodeList nodes = new NodeList();
    private NodeList queue = new NodeList();
    /**
     * Sample position of the next timed event; -1 means none and turns off splitting.
     */
    private int remaining = -1;
    private int written = 0;

    public BufferStream() {
    }
}
