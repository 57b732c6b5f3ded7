package com.gg.reader.api.dal.communication;

import com.gg.reader.api.dal.GClient;
import com.gg.reader.api.dal.HandlerDebugLog;
import com.gg.reader.api.protocol.gx.Message;
import com.gg.reader.api.utils.HexUtils;
import com.gg.reader.api.utils.ThreadPoolUtils;

import java.net.Socket;

/**
 * A link to a reader. The transport writes what it receives into ringBuffer (holding
 * lockRingBuffer, then notifying it); startProcess cuts the bytes into frames and hands each to
 * the linked client.
 */
public abstract class CommunicationInterface {
    private static final int HEAD = 7;

    protected RingBuffer ringBuffer = new RingBuffer(4096);
    protected final Object lockRingBuffer = new Object();
    protected volatile boolean keepReceived;
    protected boolean isRs485;
    protected volatile GClient client;

    /** The client that gets the frames this link receives. */
    public void setClient(GClient client) {
        this.client = client;
    }

    public boolean isRs485() {
        return isRs485;
    }

    protected void startProcess() {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (keepReceived) {
                    byte[] frame;
                    synchronized (lockRingBuffer) {
                        frame = takeFrame();
                        if (frame == null) {
                            if (!keepReceived) {
                                break;
                            }
                            try {
                                lockRingBuffer.wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                            continue;
                        }
                        // Room was made: wakes a writer waiting for it.
                        lockRingBuffer.notifyAll();
                    }
                    GClient c = client;
                    if (c != null) {
                        HandlerDebugLog log = c.debugLog;
                        if (log != null) {
                            log.receiveDebugLog(HexUtils.bytes2HexString(frame));
                        }
                        c.processMessage(Message.fromBytes(frame));
                    }
                }
            }
        });
    }

    /**
     * Takes the first whole frame out of the ring buffer, or null while it is incomplete. Bytes
     * before a 0x5A head, and a head whose protocol word or CRC is wrong, are dropped one byte at a
     * time so the parser finds the next frame.
     */
    private byte[] takeFrame() {
        while (ringBuffer.getDataCount() > 0) {
            if (ringBuffer.Peek(0) != 0x5A) {
                ringBuffer.ReadBuffer(null, 0, 1);
                continue;
            }
            int count = ringBuffer.getDataCount();
            if (count < HEAD) {
                return null;
            }
            if (ringBuffer.Peek(1) != 0x00 || ringBuffer.Peek(2) != 0x01) {
                ringBuffer.ReadBuffer(null, 0, 1);
                continue;
            }
            // bit 13 of the control word (RS485) adds the address byte
            int head = (ringBuffer.Peek(3) & 0x20) != 0 ? HEAD + 1 : HEAD;
            if (count < head) {
                return null;
            }
            int len = ((ringBuffer.Peek(head - 2) & 0xFF) << 8) | (ringBuffer.Peek(head - 1) & 0xFF);
            int total = head + len + 2;
            if (count < total) {
                return null;
            }
            byte[] frame = new byte[total];
            for (int i = 0; i < total; i++) {
                frame[i] = ringBuffer.Peek(i);
            }
            int crc = ((frame[total - 2] & 0xFF) << 8) | (frame[total - 1] & 0xFF);
            if (crc != Message.crc16(frame, 1, total - 3)) {
                GClient c = client;
                HandlerDebugLog log = c == null ? null : c.debugLog;
                if (log != null) {
                    log.crcErrorLog(HexUtils.bytes2HexString(frame));
                }
                ringBuffer.ReadBuffer(null, 0, 1);
                continue;
            }
            ringBuffer.ReadBuffer(null, 0, total);
            return frame;
        }
        return null;
    }

    public abstract boolean open(String param);

    public abstract void open();

    public abstract void close();

    public abstract void send(byte[] data);

    public abstract void send(Message msg);

    public abstract void dispose();

    public abstract int receive(byte[] data);

    public abstract boolean setBufferSize(int size);

    public abstract boolean open(String ip, int port);

    public abstract boolean open(String ip, int port, int localPort);

    public abstract boolean open(Socket socket);
}
