/*
 * update drives the output: each call first skips 256-sample steps until lastTime catches up with
 * TimeSource, then, when a buffer is present, mixes and flushes blocks until the device position
 * reaches offset + window. At most once per 2000 ms the window is recomputed from how far the
 * device drained, and a device failure releases it and blocks output until retryDeadline. mix
 * spends a sample budget and, once it is used up, rebuilds eight slot queues from the source tree
 * before rendering. reset removes the output from the shared ArraySorter, stopping that thread
 * once both slots are empty.
 */
import java.awt.Component;

/**
 * Mixes a source StreamTransform tree into an int buffer in 256-sample blocks. The device hooks
 * getPos, setSize, release, onFlush and setComponent only count calls here; subclasses supply the
 * real work. The methods that touch the queues or the clock are synchronized.
 */
class AudioOutput {

    static Texture STATE_WIP = new Texture("WIP", 2);
    static int lifecycleCount;
    static int callCount;
    static int[] spare;
    static int tickCount;
    static int insertCount;
    static int updateCount;
    static int formatCount;
    static int tickFlag;
    static int mixCount;
    static int lookupCount;
    static int[] table = new int[200];
    static int flushCount;
    static int releaseCount;
    static int resetCount;
    static int setCount;
    /**
     * Cap on the summed voiceCount of nodes scheduled in one mix pass.
     */
    private int capacity = 32;
    /**
     * Root of the mixed tree, set by setSource; while null, mix only clears its block and consume
     * only draws down the budget.
     */
    private StreamTransform source;
    /**
     * update writes output only while this is non-null; reset sets it to null.
     */
    int[] buffer;
    /**
     * Heads of eight singly linked queues joined through nextQueued; tailSlots holds the matching
     * tails.
     */
    private StreamTransform[] headSlots;
    private boolean closed = false;
    private StreamTransform[] tailSlots;
    /**
     * Device buffer size passed to setSize; update grows it by 1024 at a time, never past 16384.
     */
    int bufferSize;
    int offset;
    /**
     * Clock value the mixing has reached; update catches it up and mix sets it to the current time
     * after each block.
     */
    private long lastTime;
    /**
     * Time after which the window may be recomputed; each recomputation sets it 2000 ahead.
     */
    private long nextDeadline;
    /**
     * While nonzero, update writes nothing until now reaches it.
     */
    private long retryDeadline;
    /**
     * Largest drop from mark to the device position seen since the last window recomputation.
     */
    private int pending;
    /**
     * Device position recorded at the end of the last fill.
     */
    private int mark;
    /**
     * When set, the next recomputation only clears it and keeps the current window.
     */
    private boolean dirty;
    /**
     * Samples left before mix rebuilds the queues; consume and mix never leave it below zero.
     */
    private int budget;
    /**
     * How far past offset each fill runs.
     */
    private int window;
    /**
     * pending from the previous recomputation; window takes the smaller of the two periods.
     */
    private int prevWindow;

    /**
     * dirty starts set, so the first window recomputation is skipped; window, offset and
     * bufferSize start at zero.
     */
    public AudioOutput() {
        // Passing -127 makes the divisor in TimeSource.currentTime 99 / 63 = 1, so the call does not
        // throw.
        lastTime = TimeSource.currentTime(-127);
        nextDeadline = 0L;
        tailSlots = new StreamTransform[8];
        mark = 0;
        headSlots = new StreamTransform[8];
        pending = 0;
        retryDeadline = 0L;
        dirty = true;
        budget = 0;
        prevWindow = 0;
    }

    /**
     * The default position is bufferSize itself; ChannelOutput reports the dispatcher's position
     * instead.
     */
    int getPos() throws Exception {
        try {
            callCount++;
            return bufferSize;
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "q.E(" + ')');
        }
    }

    /**
     * Folds a char to a lowercase ASCII letter or underscore: listed codes map to fixed letters,
     * the rest go through Character.toLowerCase.
     */
    static final char toAsciiChar(byte code, char c) {
        try {
            ++lookupCount;
            // Throws, and is wrapped, when (code + 4) / 56 is zero, that is code from -59 to 51;
            // insert passes -64, giving -60 / 56 = -1.
            int check = -54 % ((code - -4) / 56);
            char c2 = c;
            // ~c2 == -n is the same test as c2 == n - 1.
            if(~c2 == -33 || c2 == 160 || c2 == '_' || ~c2 == -46) {
                return '_';
            } else if(~c2 == -92 || ~c2 == -94 || c2 == 35) {
                return c;
            } else if(~c2 == -225 || c2 == 225 || ~c2 == -227 || ~c2 == -229 || c2 == 227 || ~c2 == -193 || ~c2 == -194 || c2 == 194 || ~c2 == -197 || c2 == 195) {
                return 'a';
            } else if(c2 == 232 || ~c2 == -234 || ~c2 == -235 || c2 == 235 || ~c2 == -201 || ~c2 == -202 || c2 == 202 || ~c2 == -204) {
                return 'e';
            } else if(c2 == 237 || ~c2 == -239 || ~c2 == -240 || ~c2 == -206 || ~c2 == -207 || c2 == 207) {
                return 'i';
            } else if(~c2 == -243 || ~c2 == -244 || ~c2 == -245 || c2 == 246 || c2 == 245 || ~c2 == -211 || c2 == 211 || ~c2 == -213 || c2 == 214 || c2 == 213) {
                return 'o';
            } else if(c2 == 249 || c2 == 250 || c2 == 251 || c2 == 252 || ~c2 == -218 || ~c2 == -219 || ~c2 == -220 || ~c2 == -221) {
                return 'u';
            } else if(c2 == 231 || ~c2 == -200) {
                return 'c';
            } else if(c2 == 255 || ~c2 == -377) {
                return 'y';
            } else if(~c2 == -242 || ~c2 == -210) {
                return 'n';
            } else if(~c2 == -224) {
                if(client.flowFlag) {
                    return '_';
                } else {
                    return 98;
                }
            } else {
                return Character.toLowerCase(c);
            }
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "q.F(" + code + ',' + c + ')');
        }
    }

    /**
     * Both slots of the shared worker are scanned before it is stopped, then release runs and the
     * output is marked closed.
     */
    final synchronized void reset(byte type) {
        boolean flowFlag = client.flowFlag;
        try {
        if(type <= 87) {
            this.tailSlots = null;
        }

        ++resetCount;
        if(PacketBuffer.mixerThread != null) {
            // detach from the shared worker and stop it once no channel is left
            boolean cont = true;
            int index = 0;
            boolean checking = flowFlag?false:true;

            while(true) {
                if(checking) {
                    if(index >= 2) {
                        if(cont) {
                            PacketBuffer.mixerThread.stopRequested = true;
                            boolean checkActive = flowFlag?false:true;

                            // Sleeps between polls of active, so the shared reference is dropped
                            // only once run has returned.
                            while(true) {
                                if(checkActive) {
                                    if(!PacketBuffer.mixerThread.active) {
                                        PacketBuffer.mixerThread = null;
                                        break;
                                    }

                                    checkActive = false;
                                } else {
                                    NodeList.sleep(0, 50L);
                                    checkActive = true;
                                }
                            }
                        }
                        break;
                    }

                    checking = false;
                } else {
                    if(PacketBuffer.mixerThread.channels[index] == this) {
                        PacketBuffer.mixerThread.channels[index] = null;
                    }

                    // Any other output still registered keeps the worker running.
                    if(PacketBuffer.mixerThread.channels[index] != null) {
                        cont = false;
                    }

                    ++index;
                    checking = true;
                }
            }
        }

        // release runs while buffer is still set. After closed is true, update does nothing.
        this.release();
        this.buffer = null;
        this.closed = true;
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "q.J(" + type + ')');
        }
    }

    void setSize(int size) throws Exception {
        try {
            ++tickFlag;
        } catch (RuntimeException ex) {
                throw Errors.wrapError(ex, "q.C(" + size + ')');
        }
    }

    void release() {
        try {
            ++releaseCount;
        } catch (RuntimeException ex) {
                 throw Errors.wrapError(ex, "q.D(" + ')');
        }
    }

    /**
     * Builds a chat line for a message type, returning null unless noDispatch is -3830. Types 1
     * and 2 use the tells you and You tell forms, 5 returns text alone, 6 builds a trade request,
     * and 0, 3, 4 and 7 give sender: text; an empty or null sender falls back to text alone except
     * in type 6. Example: type 2, sender x, text hi gives You tell x: hi.
     */
    static final String formatMessage(int channel, int noDispatch, String text, String sender) {
        try {
        ++formatCount;
        if(noDispatch != -3830) {
                return null;
        }

        int type = channel;
        if(type != 0) {
            // ~type == -2 tests type 1; the same identity gives types 3, 4, 5 and 7 below.
            if(~type == -2) {
                if(sender != null && sender.length() != 0) {
                    return sender + " tells you: " + text;
                }

                return text;
            }

            if(type == 2) {
                if(sender != null && sender.length() != 0) {
                    return "You tell " + sender + ": " + text;
                }

                return text;
            }

            if(~type == -4) {
                if(sender != null && ~sender.length() != -1) {
                    return sender + ": " + text;
                }

                return text;
            }

            if(~type == -5) {
                if(sender != null && sender.length() != 0) {
                    return sender + ": " + text;
                }

                return text;
            }

            if(~type == -6) {
                return text;
            }

            if(type == 6) {
                return sender + " wishes to trade with you.";
            }

            // Any type outside 0 to 7 returns an empty string.
            if(~type != -8) {
                return "";
            }

            if(!client.flowFlag) {
                if(sender != null && sender.length() != 0) {
                    return sender + ": " + text;
                }

                return text;
            }
        }

        if(sender != null && ~sender.length() != -1) {
            return sender + ": " + text;
        }

        return text;
        } catch (RuntimeException ex) {
                throw Errors.wrapError(ex, "q.L(" + channel + ',' + noDispatch + ',' + (text != null?"{...}":"null") + ',' + (sender != null?"{...}":"null") + ')');
        }
    }

    void setComponent(Component c) throws Exception {
        try {
            ++lifecycleCount;
        } catch (RuntimeException ex) {
                throw Errors.wrapError(ex, "q.B(" + (c != null?"{...}":"null") + ')');
        }
    }

    void onFlush() throws Exception {
        try {
            ++tickCount;
        } catch (RuntimeException ex) {
                throw Errors.wrapError(ex, "q.A(" + ')');
        }
    }

    final synchronized void update(int delta) {
        boolean flowFlag = client.flowFlag;
        try {
        ++updateCount;
        if(!this.closed) {
            // 127 gives (-28 - 127) / 63 = -2, so this call does not throw.
            long now = TimeSource.currentTime(127);

            try {
                boolean checkDone;
                // ~now < ~x means now > x. If the clock is more than 500000 ahead of lastTime, the gap
                // is cut to 500000 before catching up.
                if (~now < ~(lastTime + 500000L)) {
                    // Example: now = lastTime + 600000 moves lastTime to now - 500000, leaving
                    // 500000 to cover in steps.
                    lastTime = now - 500000L;
                    checkDone = !flowFlag;
                } else {
                    checkDone = true;
                }

                // skip 256-sample steps until the clock is caught up
                while(true) {
                    if(checkDone) {
                        // Each skipped step advances lastTime by 256000 / sampleRate. With sampleRate
                        // 22050 that is 11 per step. Catching up stops once lastTime is within
                        // 5000 of now.
                        if(lastTime + 5000L >= now) {
                            break;
                        }

                        checkDone = false;
                    } else {
                        // Catch-up steps advance the source without marking the window dirty.
                        this.consume(256, true);
                        lastTime += 256000 / ArraySorter.sampleRate;
                        checkDone = true;
                    }
                }
            } catch (Exception ex) {
                // Any failure, such as sampleRate being zero, gives up catching up and resyncs
                // lastTime to now.
                lastTime = now;
            }

            if(this.buffer != null && delta > 104) {
                try {

                    retry: {
                        // A nonzero retryDeadline blocks output until now reaches it. The device is
                        // then resized to bufferSize and the window is marked for readjustment.
                        if(~this.retryDeadline != -1L) {
                            // ~now > ~retryDeadline means now is still before the deadline, so
                            // this call writes nothing.
                            if(~now > ~this.retryDeadline) {
                                break retry;
                            }

                            this.setSize(this.bufferSize);
                            this.dirty = true;
                            this.retryDeadline = 0L;
                        }

                        boolean inner1 = true;
                        // Example: mark 4096 and written 3000 set pending to 1096 when that
                        // exceeds it.
                        int written = this.getPos();
                        if(this.mark + -written > this.pending) {
                            this.pending = -written + this.mark;
                        }

                        // If offset + window + 256 exceeds 16384, target is pinned at 16128.
                        int target = this.offset + this.window;
                        if(target + 256 > 16384) {
                            target = 16128;
                        }

                        // The buffer is too small for the target. It grows by 1024 up to 16384,
                        // and if it is still short the target shrinks to bufferSize - 256.
                        if(~(target + 256) < ~this.bufferSize) {
                            this.bufferSize += 1024;
                            if(this.bufferSize > 16384) {
                                this.bufferSize = 16384;
                            }

                            // The device is released and resized, so the fill counts from position
                            // 0 again.
                            this.release();
                            this.setSize(this.bufferSize);
                            written = 0;
                            this.dirty = true;
                            if(target + 256 > this.bufferSize) {
                                target = this.bufferSize + -256;
                                this.window = target - this.offset;
                                inner1 = !flowFlag;
                            }
                        }

                        // Writes blocks until written reaches target; from written 1000 and target
                        // 2048 that is five blocks, ending at 2280.
                        while(true) {
                            if(inner1) {
                                if(written >= target) {
                                    // ~now < ~nextDeadline means now is past it.
                                    if(~now < ~this.nextDeadline) {
                                        adjust: {
                                            // With client.flowFlag clear, a dirty window is only
                                            // cleared; nextDeadline and pending still restart
                                            // below.
                                            if(this.dirty) {
                                                this.dirty = false;
                                                if(!flowFlag) {
                                                    break adjust;
                                                }
                                            }

                                            // No drain in this period or the previous one releases
                                            // the device and pauses output for 2000.
                                            if(this.pending == 0 && this.prevWindow == 0) {
                                                this.release();
                                                this.retryDeadline = now + 2000L;
                                                return;
                                            }

                                            // Example: prevWindow 1500 and pending 1200 set window
                                            // to 1200 and prevWindow to 1200.
                                            this.window = Math.min(this.prevWindow, this.pending);
                                            this.prevWindow = this.pending;
                                        }

                                        this.nextDeadline = now + 2000L;
                                        this.pending = 0;
                                    }

                                    this.mark = written;
                                    break;
                                }

                                inner1 = false;
                            } else {
                                this.mix(this.buffer, 256);
                                this.onFlush();
                                written += 256;
                                inner1 = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any device failure releases it and retries after 2000; now - -2000 equals now +
                    // 2000.
                    this.release();
                    this.retryDeadline = now - -2000L;
                }
            }
        }
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "q.H(" + delta + ')');
        }
    }

    /**
     * Appends transform to the queue picked by its position and stores that position on it. A
     * shift count uses only its low five bits, so -1003833435 shifts by 5 and the slot is position
     * / 32, which needs position from 0 to 255; 82 goes to slot 2.
     */
    private final void insert(int position, int unused, StreamTransform transform) {
        try {
            ++insertCount;
            int slot = position >> -1003833435;
            StreamTransform tail = this.tailSlots[slot];
            if(tail != null) {
                tail.nextQueued = transform;
                if(client.flowFlag) {
                    this.headSlots[slot] = transform;
                }
            } else {
                this.headSlots[slot] = transform;
            }

            this.tailSlots[slot] = transform;
            if(unused != 0) {
                toAsciiChar((byte) -64, 'n');
            }

            transform.position = position;
        } catch (RuntimeException ex) {
                throw Errors.wrapError(ex, "q.M(" + position + ',' + unused + ',' + (transform != null?"{...}":"null") + ')');
        }
    }

    /**
     * Advances the source by amount without output and draws the same amount from budget; ~budget
     * > -1 means budget < 0, which is reset to 0.
     */
    private final void consume(int amount, boolean keepWindow) {
        try {
            this.budget -= amount;
            ++mixCount;
            if(~this.budget > -1) {
                this.budget = 0;
            }

            if(this.source != null) {
                this.source.skip(amount);
            }

            if(keepWindow) {
                return;
            }

            // Only a call with keepWindow false marks the window for readjustment.
            this.dirty = true;
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "q.G(" + amount + ',' + keepWindow + ')');
        }
    }

    /**
     * Renders count frames from source into target, rebuilding the queues first when the budget is
     * spent.
     */
    private final void mix(int[] target, int count) {
        int clearCount = count;
        if(PacketBuffer.stereo) {
            // When PacketBuffer.stereo is set, twice count ints are cleared.
            clearCount = count << 1;
        }

        ArrayUtil.clear(target, 0, clearCount);
        this.budget -= count;
        // The queues are rebuilt only when the budget runs out. Each rebuild adds sampleRate >> 4 to
        // it; with 22050 that is 1378.
        if(this.source != null && this.budget <= 0) {
            this.budget += ArraySorter.sampleRate >> 4;
            StreamMixer.prepare(this.source, (byte) -104);
            // The root is queued by its getMaxValue, so that value must lie in 0 to 255.
            this.insert(this.source.getMaxValue(), 0, this.source);
            int cursor = 0;
            scheduling:
            for(int bits = 255, b = 7; bits != 0; --b) {
                int mask1;
                int bitIndex1;
                if(b < 0) {
                    bitIndex1 = b & 3;
                    mask1 = -(b >> 2);
                } else {
                    bitIndex1 = b;
                    mask1 = 0;
                }

                for(int slotBits = bits >>> bitIndex1 & 286331153; slotBits != 0; ++mask1) {
                    if((slotBits & 1) != 0) {
                        bits &= ~(1 << bitIndex1);
                        StreamTransform prev = null;
                        StreamTransform node = this.headSlots[bitIndex1];

                        while(node != null) {
                            BaseBuffer decoder = node.decoder;
                            // A node whose decoder already holds more than mask1 stays queued and
                            // re-flags its slot, so a later visit with a larger mask1 can take it.
                            if(decoder != null && decoder.bufferLength > mask1) {
                                bits |= 1 << bitIndex1;
                                prev = node;
                                node = node.nextQueued;
                            } else {
                                // A taken node adds its voiceCount to cursor and to its decoder,
                                // then queues its children at parent position times child maximum
                                // >> 8; position 200 and maximum 128 give 100, slot 3.
                                node.bulkMode = true;
                                int length = node.voiceCount();
                                cursor += length;
                                if(decoder != null) {
                                    decoder.bufferLength += length;
                                }

                                // Scheduling stops outright once the summed voiceCount reaches
                                // capacity.
                                if(cursor >= this.capacity) {
                                    break scheduling;
                                }

                                StreamTransform child = node.firstChild();
                                if(child != null) {
                                    int basePosition = node.position;

                                    for(; child != null; child = node.nextChild()) {
                                        this.insert(basePosition * child.getMaxValue() >> 8, 0, child);
                                    }
                                }

                                // Unlinks the taken node, fixing the head or tail when it was
                                // first or last.
                                StreamTransform next = node.nextQueued;
                                node.nextQueued = null;
                                if(prev == null) {
                                    this.headSlots[bitIndex1] = next;
                                } else {
                                    prev.nextQueued = next;
                                }

                                if(next == null) {
                                    this.tailSlots[bitIndex1] = prev;
                                }

                                node = next;
                            }
                        }
                    }

                    slotBits >>>= 4;
                    bitIndex1 += 4;
                }
            }

            // Empties every queue and breaks each nextQueued link, so no node carries links into the
            // next rebuild.
            for(int slot = 0; slot < 8; ++slot) {
                StreamTransform node = this.headSlots[slot];
                this.tailSlots[slot] = null;
                this.headSlots[slot] = null;

                while(node != null) {
                    StreamTransform next = node.nextQueued;
                    node.nextQueued = null;
                    node = next;
                }
            }
        }

        if(this.budget < 0) {
            this.budget = 0;
        }

        if(this.source != null) {
            // The source then renders count frames into the cleared target.
            this.source.transformBulk(target, 0, count);
        }

        // Passing 50 gives a divisor of -78 / 63 = -1 in TimeSource.currentTime, so the call does not
        // throw.
        this.lastTime = TimeSource.currentTime(50);
    }

    /**
     * Replaces the tree under the same lock as update; the queue insert runs only when seed
     * differs from 27647.
     */
    final synchronized void setSource(int seed, StreamTransform source) {
        try {
            ++setCount;
            this.source = source;
            if(seed != 27647) {
                this.insert(82, -54, null);
            }
        } catch (RuntimeException ex) {
                throw Errors.wrapError(ex, "q.K(" + seed + ',' + (source != null?"{...}":"null") + ')');
        }
    }
}
