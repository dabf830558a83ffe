/*
 * Thread-safe FIFO of copied frames. offerBuffer() wraps each incoming buffer in a
 * ByteBufferWrapper copy and appends it, and pollBuffer() and peekBuffer() return the head, or
 * null when the queue is empty.
 */
package com.lanmetro.camera2lib.recorder.video2;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameBuffer {

    ConcurrentLinkedQueue<ByteBufferWrapper> dataBuffer = null;

    public FrameBuffer() {

        dataBuffer = new ConcurrentLinkedQueue<>();
    }

    public void offerBuffer(ByteBuffer data, MediaCodec.BufferInfo info) {

        ByteBufferWrapper wrapper = new ByteBufferWrapper(data, info);

        dataBuffer.offer(wrapper);

    }

    public ByteBufferWrapper pollBuffer() {

        return dataBuffer.poll();
    }

    public ByteBufferWrapper peekBuffer() {

        return dataBuffer.peek();
    }

    public boolean isEmpty() {
        synchronized (dataBuffer) {
            return dataBuffer.isEmpty();

        }
    }

    /**
     * Empties the queue, dropping each wrapper's buffer and info references.
     */
    public void reset() {

        while (!dataBuffer.isEmpty()) {
            ByteBufferWrapper removedData = dataBuffer.poll();
            removedData.release();
        }
    }
}
