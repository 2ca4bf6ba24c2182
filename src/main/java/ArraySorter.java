/**
 * Worker thread that keeps updating the two AudioOutput channels until stopRequested is set.
 */
final class ArraySorter implements Runnable {
    static int runCount;
    /**
     * Set by AudioOutput.reset once neither slot holds an output; run reads it only after a full
     * pass over both slots, so the thread may finish one more pass before it ends.
     */
    volatile boolean stopRequested;
    /**
     * True from the start of run until its finally block, including exits by exception; reset
     * polls it to learn that the thread has ended before it clears PacketBuffer.mixerThread.
     */
    volatile boolean active;
    /**
     * Two slots; run skips null entries and reset nulls the slot that holds the output being
     * closed.
     */
    volatile AudioOutput[] channels;
    static int errorCount = 0;
    static String[] messages = new String[]{"Are you sure you wish to skip the tutorial", "and teleport to Lumbridge?"};
    static int startCount;
    /**
     * AudioOutput divides by this in each catch-up step and adds sampleRate >> 4 to its mix
     * budget, so zero makes catch-up fail and resync.
     */
    static int sampleRate;
    static int sortCount;
    static int[] buffer = new int[100];
    /**
     * Passed to FileLoader.postActionEvent after every pass.
     */
    Context listener;


    /**
     * Each pass updates every non-null channel, pauses, posts an event for listener, then checks
     * stopRequested. An exception from any step goes to CacheFile.reportError and ends the loop; a
     * RuntimeException from that handling is wrapped and rethrown.
     */
    public final void run() {
        boolean flag2 = client.flowFlag;

        try {
            this.active = true;
            ++startCount;

            try {
                boolean checkStop = !flag2;

                mainLoop:
                while(true) {
                    if(!checkStop) {
                        int index = 0;
                        boolean flag = !flag2;

                        while(true) {
                            if(flag) {
                                // After both slots are updated, the thread checks stopRequested again
                                // before the next pass.
                                if(index >= 2) {
                                    NodeList.sleep(0, 10L);
                                    FileLoader.postActionEvent(-26855, this.listener, null);
                                    checkStop = true;
                                    continue mainLoop;
                                }

                                flag = false;
                                continue;
                            }

                            AudioOutput output = this.channels[index];
                            if(output != null) {
                                // 107 is above the 104 that AudioOutput.update needs before
                                // writing, so each call both catches up the clock and fills the
                                // device.
                                output.update(107);
                            }

                            ++index;
                            flag = true;
                        }
                    }

                    if(this.stopRequested) {
                        return;
                    }

                    checkStop = false;
                }
            } catch (Exception ex) {
                CacheFile.reportError(115, null, ex);
            } finally {
                this.active = false;
            }
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "qa.run(" + ')');
        }
    }

    /**
     * Quicksorts keys ascending over the inclusive range startIndex to endIndex and moves values
     * in step, so each value stays with its key; both arrays must reach endIndex. The middle
     * element is the pivot, parked at endIndex during a Lomuto partition. Example: keys {3, 1, 2}
     * from 0 to 2 parks pivot 1, giving {3, 2, 1}; 3 is not below 1 + 0 and 2 is not below 1 + 1,
     * so storeIndex stays 0, the final swap gives {1, 2, 3}, and recursion covers 0..-1 and 1..2.
     */
    static final void sortByKey(int startIndex, int[] keys, int unused, int endIndex, Object[] values) {
        boolean flowFlag = client.flowFlag;

        try {
            // ~a > ~b holds exactly when a < b, so ranges of zero or one element go straight to
            // the counters.
            if(~startIndex > ~endIndex) {
                int localIndex = (endIndex + startIndex) / 2;
                int storeIndex = startIndex;
                int pivotKey = keys[localIndex];
                keys[localIndex] = keys[endIndex];
                keys[endIndex] = pivotKey;
                Object pivotValue = values[localIndex];
                values[localIndex] = values[endIndex];
                values[endIndex] = pivotValue;
                // keys equal to the pivot go to either side by index parity, unless the pivot is Integer.MAX_VALUE
                int tieBreak = pivotKey != Integer.MAX_VALUE ? 1 : 0;

                int scanIndex = startIndex;
                boolean checkEnd;
                if(flowFlag) {
                    checkEnd = false;
                } else {
                    checkEnd = true;
                }

                while(true) {
                    if(checkEnd) {
                        if(scanIndex >= endIndex) {
                            // Moves the pivot to storeIndex, its final place, and sorts each side
                            // without it.
                            keys[endIndex] = keys[storeIndex];
                            keys[storeIndex] = pivotKey;
                            values[endIndex] = values[storeIndex];
                            values[storeIndex] = pivotValue;
                            sortByKey(startIndex, keys, 0, -1 + storeIndex, values);
                            sortByKey(storeIndex + 1, keys, 0, endIndex, values);
                            break;
                        }

                        checkEnd = false;
                    } else {
                        // pivotKey - -x equals pivotKey + x, so the bound is pivotKey or pivotKey
                        // + 1.
                        if(keys[scanIndex] < pivotKey - -(scanIndex & tieBreak)) {
                            int key = keys[scanIndex];
                            keys[scanIndex] = keys[storeIndex];
                            keys[storeIndex] = key;
                            Object value = values[scanIndex];
                            values[scanIndex] = values[storeIndex];
                            // storeIndex advances only after a swap, so every slot before it holds
                            // a key below the bound.
                            values[storeIndex++] = value;
                        }

                        ++scanIndex;
                        checkEnd = true;
                    }
                }
            }

            // Recursive calls pass 0, so only an outer call with a nonzero value sets sampleRate.
            if(unused != 0) {
                sampleRate = 111;
            }

            ++sortCount;
        } catch (RuntimeException ex) {
            throw Errors.wrapError(ex, "qa.A(" + startIndex + ',' + (keys != null?"{...}":"null") + ',' + unused + ',' + endIndex + ',' + (values != null?"{...}":"null") + ')');
        }
    }

    ArraySorter() {
        this.stopRequested = false;
        this.channels = new AudioOutput[2];
        this.active = false;
    }


}
