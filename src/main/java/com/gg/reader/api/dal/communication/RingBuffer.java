package com.gg.reader.api.dal.communication;

/**
 * Byte FIFO between a transport's receive side and the frame parser; grows when full. Callers
 * hold the interface's lockRingBuffer.
 */
public class RingBuffer {
    private byte[] data;
    private int head;
    private int count;

    public RingBuffer(int capacity) {
        data = new byte[capacity];
    }

    public void WriteBuffer(byte[] buf, int off, int len) {
        if (count + len > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, count + len)];
            for (int i = 0; i < count; i++) {
                grown[i] = data[(head + i) % data.length];
            }
            data = grown;
            head = 0;
        }
        for (int i = 0; i < len; i++) {
            data[(head + count + i) % data.length] = buf[off + i];
        }
        count += len;
    }

    public int getDataCount() {
        return count;
    }

    /** The byte at index from the oldest, left in the buffer. */
    public byte Peek(int index) {
        return data[(head + index) % data.length];
    }

    /** Takes up to len of the oldest bytes out (into buf when not null); returns how many. */
    public int ReadBuffer(byte[] buf, int off, int len) {
        int n = Math.min(len, count);
        for (int i = 0; buf != null && i < n; i++) {
            buf[off + i] = data[(head + i) % data.length];
        }
        head = (head + n) % data.length;
        count -= n;
        return n;
    }
}
