/*
 * Builds, parses and interprets an inventory command message for a reader. The no-argument
 * constructor sets a fixed message type with command id 0x70 and an empty payload. The byte-array
 * constructor decodes a payload back into the fields, pack serializes the fields into cData, and
 * ackUnpack turns a one-byte reply into a return code and text. setTagType also rewrites the
 * command id. main sends the command through GClient with tag-log handlers registered, then
 * toggles GPO1.
 */
package com.gg.reader.api.protocol.gx;

import android.util.Log;

import com.gg.reader.api.dal.GClient;
import com.gg.reader.api.dal.HandlerDebugLog;
import com.gg.reader.api.dal.HandlerTagTLLog;
import com.gg.reader.api.dal.HandlerTagTLOver;
import com.gg.reader.api.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 识别标签
 */
public class MsgBaseInventoryTL extends Message {
    private Long antennaEnable;
    private int inventoryMode;
    /**
     * Integer.MAX_VALUE means no timeout was set, so pack leaves out the optional 0x17 timeout
     * parameter.
     */
    private int timeout = Integer.MAX_VALUE;
    private int tagType;

    public MsgBaseInventoryTL() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0010";
            this.msgType.msgId = 0x70;
            this.dataLen = 0x00;
        } catch (Exception ex) {

        }
    }

    /**
     * The payload is a 32-bit antenna mask and an 8-bit mode, followed by tagged parameters. Only
     * tag 0x17, followed by a 32-bit timeout, is stored. Any decoding exception is swallowed,
     * keeping whatever fields were read so far.
     */
    public MsgBaseInventoryTL(byte[] baReceiveData) {
        this();
        try {
            if (null != baReceiveData && baReceiveData.length > 0) {
                BitBuffer bb = BitBuffer.wrap(baReceiveData);
                bb.position(0);
                this.antennaEnable = bb.getLongUnsigned(32);
                this.inventoryMode = bb.getIntUnsigned(8);

                // position counts bits, so dividing by 8 gives the bytes consumed. For a 10-byte
                // payload (4+1, then 0x17 and 4 bytes), the loop ends at bit 80.
                while (bb.position() / 8 < baReceiveData.length) {
                    switch (bb.getByte()) {
                        case 0x17:
                            this.timeout = bb.getIntUnsigned(32);
                            break;
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void pack() {
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();
            // antennaEnable must be set before packing. A null Long throws on unboxing, and the
            // catch swallows it, leaving cData and dataLen unchanged.
            bb.putLong(this.antennaEnable, 32);
            bb.putLong(this.inventoryMode, 8);
            // With mask 1, mode 1 and timeout 5, the payload is 4+1+1+4 = 10 bytes. Without a
            // timeout it is 5 bytes.
            if (this.timeout != Integer.MAX_VALUE) {
                bb.putInt(0x17, 8);
                bb.putInt(this.timeout, 32);
            }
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
                put((byte) 0x02, "Filter parameter error.");
                put((byte) 0x03, "TID parameter error.");
                put((byte) 0x04, "User parameter error.");
                put((byte) 0x05, "Reserve parameter error.");
                put((byte) 0x06, "Other error.");
            }
        };
        // Only a reply of exactly one byte sets the code. Codes 0x00 to 0x06 also get a message,
        // and any other code leaves rtMsg untouched.
        if (null != this.cData && this.cData.length == 1) {
            this.setRtCode(this.cData[0]);
            if (htError.containsKey(this.cData[0])) {
                this.setRtMsg(htError.get(this.cData[0]));
            }
        }
    }

    @Override
    public String toString() {
        return "MsgBaseInventoryGbT{" +
                "antennaEnable=" + antennaEnable +
                ", inventoryMode=" + inventoryMode +
                ", timeout=" + timeout +
                '}';
    }

    public static void main(String[] args) {
        GClient client = new GClient();
        client.onTagTLog = new HandlerTagTLLog() {
            @Override
            public void log(String strReaderName, LogBaseTLInfo btLog) {

                Log.e("info", btLog.getEpc());

            }
        };
        client.onTagTLOver = new HandlerTagTLOver() {
            @Override
            public void log(String strReaderName, LogBaseTLOver btLog) {

            }
        };
        MsgBaseInventoryTL msg = new MsgBaseInventoryTL();
        msg.setTagType(0x70);
        msg.setAntennaEnable(1L);
        msg.setInventoryMode(1);
        client.sendSynMsg(msg);
        // debugLog is assigned only after the inventory send, before the two GPO sends.
        client.debugLog = new HandlerDebugLog() {
            @Override
            public void sendDebugLog(String msg) {

                System.err.println(msg);

            }

            @Override
            public void receiveDebugLog(String msg) {

            }

            @Override
            public void crcErrorLog(String msg) {

            }
        };
        // The same message object is reused: GPO1 is sent as 1, then changed to 0 and sent again.
        MsgAppSetGpo gpoMsg = new MsgAppSetGpo();
        gpoMsg.setGpo1(1);
        client.sendSynMsg(gpoMsg);

        gpoMsg.setGpo1(0);
        client.sendSynMsg(gpoMsg);
    }

    public Long getAntennaEnable() {
        return antennaEnable;
    }

    public int getInventoryMode() {
        return inventoryMode;
    }

    public int getTagType() {
        return tagType;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setAntennaEnable(Long antennaEnable) {
        this.antennaEnable = antennaEnable;
    }

    public void setInventoryMode(int inventoryMode) {
        this.inventoryMode = inventoryMode;
    }

    /**
     * The tag type also becomes the command id, truncated to its low byte; for example, 0x70 keeps
     * the default id.
     */
    public void setTagType(int tagType) {
        this.tagType = tagType;
        this.msgType.msgId = (byte) this.tagType;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
