package com.gg.reader.api.protocol.gx;

import java.util.Arrays;

/**
 * Base of all reader messages. A frame is 0x5A, a 32-bit control word, the RS485 address byte
 * (RS485 only), a 16-bit data length, the data and a CRC-16/CCITT over everything after 0x5A.
 */
public class Message {
    private static final int PROTOCOL = 0x0001;
    private static final int BIT_RS485 = 1 << 13;
    private static final int BIT_UPLOAD = 1 << 12;

    public MsgType msgType;
    public int dataLen;
    public byte[] cData;

    // Non-zero until a valid reply sets it, so no reply never reads as success.
    private byte rtCode = (byte) 0xFF;
    private String rtMsg = "No reply.";
    private boolean upload;

    public void pack() {
    }

    public void ackPack() {
    }

    public void ackUnpack() {
    }

    public byte getRtCode() {
        return rtCode;
    }

    public void setRtCode(byte rtCode) {
        this.rtCode = rtCode;
    }

    public String getRtMsg() {
        return rtMsg;
    }

    public void setRtMsg(String rtMsg) {
        this.rtMsg = rtMsg;
    }

    /** True when the frame this message was read from was uploaded by the reader. */
    public boolean isUpload() {
        return upload;
    }

    public byte[] toBytes(boolean isRs485) {
        int len = cData == null ? 0 : cData.length;
        int head = isRs485 ? 8 : 7;
        byte[] frame = new byte[head + len + 2];
        int control = (PROTOCOL << 16) | (Integer.parseInt(msgType.mt_8_11, 2) << 8) | (msgType.msgId & 0xFF);
        if (isRs485) {
            control |= BIT_RS485;
        }
        if (upload) {
            control |= BIT_UPLOAD;
        }
        frame[0] = 0x5A;
        frame[1] = (byte) (control >> 24);
        frame[2] = (byte) (control >> 16);
        frame[3] = (byte) (control >> 8);
        frame[4] = (byte) control;
        // frame[5] is the RS485 address (0) when present
        frame[head - 2] = (byte) (len >> 8);
        frame[head - 1] = (byte) len;
        if (len > 0) {
            System.arraycopy(cData, 0, frame, head, len);
        }
        int crc = crc16(frame, 1, head + len - 1);
        frame[head + len] = (byte) (crc >> 8);
        frame[head + len + 1] = (byte) crc;
        return frame;
    }

    /** Reads one whole frame back; throws IllegalArgumentException on a bad head, length or CRC. */
    public static Message fromBytes(byte[] frame) {
        if (frame == null || frame.length < 9 || frame[0] != 0x5A) {
            throw new IllegalArgumentException("Bad frame head.");
        }
        int control = ((frame[1] & 0xFF) << 24) | ((frame[2] & 0xFF) << 16) | ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        int head = (control & BIT_RS485) != 0 ? 8 : 7;
        if (frame.length < head + 2) {
            throw new IllegalArgumentException("Bad frame length.");
        }
        int len = ((frame[head - 2] & 0xFF) << 8) | (frame[head - 1] & 0xFF);
        if (frame.length != head + len + 2) {
            throw new IllegalArgumentException("Bad frame length.");
        }
        int crc = ((frame[head + len] & 0xFF) << 8) | (frame[head + len + 1] & 0xFF);
        if (crc != crc16(frame, 1, head + len - 1)) {
            throw new IllegalArgumentException("Bad frame CRC.");
        }
        Message msg = new Message();
        msg.msgType = new MsgType();
        String category = Integer.toBinaryString(((control >> 8) & 0x0F) | 0x10);
        msg.msgType.mt_8_11 = category.substring(1);
        msg.msgType.msgId = (byte) control;
        msg.upload = (control & BIT_UPLOAD) != 0;
        msg.cData = Arrays.copyOfRange(frame, head, head + len);
        msg.dataLen = len;
        return msg;
    }

    /** CRC-16/CCITT, poly 0x1021, init 0, no reflection. */
    public static int crc16(byte[] data, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
