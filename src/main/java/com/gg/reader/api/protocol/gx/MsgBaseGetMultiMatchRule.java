/*
 * Reads back one stored multi-tag match rule chosen by packet number: pack sends the 32-bit
 * number, and ackUnpack sets the return code and, on success, replaces packetNumber and filter
 * with the reply's values.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 查询多标签匹配规则
 */
public class MsgBaseGetMultiMatchRule extends Message {
    /**
     * Sent as 32 bits; the reply's number is read signed, so the end mark 0xFFFFFFFE reads as -2.
     */
    private long packetNumber;
    /**
     * Null until a successful reply carries bytes past the number; a success reply without them
     * sets it back to null.
     */
    private ParamEpcFilter filter;

    public MsgBaseGetMultiMatchRule() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0010";
            this.msgType.msgId = 0x1D;
            this.dataLen = 0x00;
        } catch (Exception ex) {

        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Only the number is sent; dataLen becomes the payload length.
        bb.put(this.packetNumber, 32);
        this.cData = bb.asByteArray();
        this.dataLen = this.cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> htError = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "Packet number error.");
                put((byte) 0x02, "Other error.");
            }
        };
        // Return code, then on success the 32-bit packet number and the filter when present.
        if (null != this.cData && this.cData.length > 0) {
            this.setRtCode(this.cData[0]);
            if (htError.containsKey(this.cData[0])) {
                this.setRtMsg(htError.get(this.cData[0]));
            }
            // Byte 0 is the code, so a success reply needs at least 5 bytes to hold the number; a
            // shorter one leaves packetNumber at the value that was sent.
            if (this.cData[0] == 0 && this.cData.length >= 5) {
                try {
                    BitBuffer bb = BitBuffer.wrap(this.cData);
                    // Skips the 8-bit return code.
                    bb.position(8);
                    this.packetNumber = bb.getLong(32);
                    // All bytes after the number are read as one filter; if parsing fails, the
                    // exception is swallowed, the number just read stays, and filter keeps its
                    // earlier value.
                    this.filter = this.cData.length > 5 ? ParamEpcFilter.read(bb) : null;
                } catch (Exception ignored) {

                }
            }
        }
    }

    public long getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(long packetNumber) {
        this.packetNumber = packetNumber;
    }

    public ParamEpcFilter getFilter() {
        return filter;
    }
}
