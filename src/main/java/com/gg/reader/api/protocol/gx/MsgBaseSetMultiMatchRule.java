/*
 * Stores one multi-tag match rule on the reader: pack writes the 32-bit packet number followed by
 * the filter when one is set, and ackUnpack turns the one-byte reply into rtCode and rtMsg.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 设置多标签匹配规则
 */
public class MsgBaseSetMultiMatchRule extends Message {
    /**
     * 0, 1, 2... per rule; 0xFFFFFFFE marks the last one and 0xFFFFFFFF (no filter) clears all.
     */
    private long packetNumber;
    /**
     * Left null, the payload is the number alone, as clearing every rule with 0xFFFFFFFF requires.
     */
    private ParamEpcFilter filter;

    public MsgBaseSetMultiMatchRule() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0010";
            this.msgType.msgId = 0x1C;
            this.dataLen = 0x00;
        } catch (Exception ex) {

        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.put(this.packetNumber, 32);
        if (this.filter != null) {
            // The filter writes its own fields into the same buffer right after the number.
            this.filter.write(bb);
        }
        this.cData = bb.asByteArray();
        this.dataLen = this.cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> htError = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "Packet number error.");
                put((byte) 0x02, "Filter parameter error.");
                put((byte) 0x03, "Other error.");
            }
        };
        // Only a one-byte reply sets the code; other lengths keep 0xFF and the no-reply message,
        // and a code missing from the table keeps the previous text.
        if (null != this.cData && this.cData.length == 1) {
            this.setRtCode(this.cData[0]);
            if (htError.containsKey(this.cData[0])) {
                this.setRtMsg(htError.get(this.cData[0]));
            }
        }
    }

    public void setPacketNumber(long packetNumber) {
        this.packetNumber = packetNumber;
    }

    public void setFilter(ParamEpcFilter filter) {
        this.filter = filter;
    }
}
