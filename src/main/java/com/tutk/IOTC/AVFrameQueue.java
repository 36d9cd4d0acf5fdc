/*
 * A FIFO of frames between a producer thread and a consumer thread, optionally capped so the
 * newest frames win. Every method locks the queue itself, so a count is only a snapshot that may
 * change before the next call.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * Frames handed from the receiving thread to a decoder thread. All methods are synchronized.
 * When more than the kept number of frames wait, the oldest are dropped.
 */
public class AVFrameQueue {

    private final LinkedList<AVFrame> frames = new LinkedList<AVFrame>();
    /**
     * 0 or any negative value means no limit; addLast trims only while this is positive.
     */
    private int keepFrames = 0;

    public synchronized void setKeepFram(int count) {
        keepFrames = count;
    }

    public synchronized int getCount() {
        return frames.size();
    }

    public synchronized void addLast(AVFrame frame) {
        frames.addLast(frame);
        while (keepFrames > 0 && frames.size() > keepFrames) {
            frames.removeFirst();
        }
    }

    public synchronized AVFrame removeHead() {
        // Returns null on empty instead of throwing, so a consumer can poll in a loop.
        return frames.isEmpty() ? null : frames.removeFirst();
    }

    public synchronized void removeAll() {
        frames.clear();
    }
}
