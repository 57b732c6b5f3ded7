/*
 * Asks the reader to set GPO outputs: pack writes the payload from the port values that are set,
 * and ackUnpack reads the one-byte reply code into rtCode and rtMsg.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 设置GPO输出
 */
public class MsgAppSetGpo extends Message {
    /**
     * Null leaves GPO 1 out of the payload.
     */
    private Integer gpo1;

    public MsgAppSetGpo() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0001";
            msgType.msgId = 0x09;
            dataLen = 0;
        } catch (Exception ex) {

        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Each set port is a port-number byte then a value byte, so gpo1 = 1 gives 01 01; with
        // nothing set the payload is empty.
        if (gpo1 != null) {
            bb.putInt(0x01, 8);
            bb.putInt(gpo1, 8);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> RCM = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Port parameter error.");
            put((byte) 0x02, "Other error.");
        }};

        // A reply of any other length keeps the 0xFF no-reply code, and a code missing from the
        // table keeps the previous message.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (RCM.containsKey(cData[0]))
                setRtMsg(RCM.get(cData[0]));
        }
    }

    public void setGpo1(int gpo1) {
        this.gpo1 = gpo1;
    }
}
