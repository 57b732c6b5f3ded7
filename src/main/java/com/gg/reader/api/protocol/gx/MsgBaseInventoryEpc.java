/*
 * Starts an EPC inventory on the chosen antennas: pack writes the antenna mask and mode, and
 * ackUnpack turns the one-byte reply into rtCode and rtMsg.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 读EPC标签
 */
public class MsgBaseInventoryEpc extends Message {
    /**
     * Must be set before sending: unboxing null in pack throws, the catch swallows it, and cData
     * keeps its earlier value.
     */
    private Long antennaEnable;
    private int inventoryMode;

    public MsgBaseInventoryEpc() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0010";
            this.msgType.msgId = 0x10;
            this.dataLen = 0x00;
        } catch (Exception ex) {

        }
    }

    @Override
    public void pack() {
        // Any exception while packing is swallowed, so cData and dataLen keep their earlier
        // values.
        try {
            // 32-bit antenna mask, then the 8-bit mode: 5 bytes.
            BitBuffer bb = BitBuffer.allocateDynamic();
            bb.putLong(this.antennaEnable, 32);
            bb.putInt(this.inventoryMode, 8);
            this.cData = bb.asByteArray();
            this.dataLen = this.cData.length;
        } catch (Exception ignored) {

        }
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> htError = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "Antenna port parameter error.");
                put((byte) 0x02, "Other error.");
            }
        };
        // Only a one-byte reply sets the code; other lengths keep the 0xFF no-reply code, and a
        // code missing from the table keeps the previous message.
        if (null != this.cData && this.cData.length == 1) {
            this.setRtCode(this.cData[0]);
            if (htError.containsKey(this.cData[0])) {
                this.setRtMsg(htError.get(this.cData[0]));
            }
        }
    }

    public void setAntennaEnable(Long antennaEnable) {
        this.antennaEnable = antennaEnable;
    }

    public void setInventoryMode(int inventoryMode) {
        this.inventoryMode = inventoryMode;
    }
}
