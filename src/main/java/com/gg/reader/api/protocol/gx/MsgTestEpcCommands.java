/*
 * Builds a test-EPC command with type bits 0101 and a caller-given message id, whose body is a
 * 32-bit antenna number. The byte constructor decodes that number from a reply body. pack writes
 * it back into cData and dataLen. ackUnpack turns the first reply byte into a return code and
 * message.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

import java.util.HashMap;

public class MsgTestEpcCommands extends Message {
    /**
     * _C 天线号 4
     */
    private Long antennaNum;


    public MsgTestEpcCommands(int msgId) {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = (byte) msgId;
            dataLen = 0;

        } catch (Exception e) {
        }
    }

    public MsgTestEpcCommands(byte[] data, int msgId) {

        // Chains first so the message type and id are set before the body is decoded.
        this(msgId);
        if (data != null) {
            try {
                if (data.length > 0) {
                    BitBuffer buffer = BitBuffer.wrap(data);
                    buffer.position(0);
                    // Reads the leading 32 bits as unsigned; if decoding throws, the exception is
                    // ignored and antennaNum stays unset.
                    antennaNum = buffer.getLongUnsigned(32);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void pack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();
        // The antenna number always takes exactly 32 bits, and dataLen then follows the packed
        // length.
        buffer.putLong(antennaNum, 32);
        cData = buffer.asByteArray();
        dataLen = cData.length;
    }


    @Override
    public void ackUnpack() {
        HashMap<Byte, String> rtMsgMap = new HashMap<Byte, String>(){{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Frequency parameter reader is not supported.");
            put((byte) 0x02, "Port parameter reader is not supported.");
            put((byte) 0x03, "Lock failure.");
            put((byte) 0x04, "Other error.");
        }};
        // An absent or empty reply leaves both the return code and the message untouched.
        if (null == cData || cData.length <= 0) {
            return;
        }
        setRtCode(cData[0]);
        // Codes outside 0x00 to 0x04 still set rtCode but leave rtMsg unchanged.
        if (rtMsgMap.containsKey(cData[0])) {
            setRtMsg(rtMsgMap.get(cData[0]));
        }
    }

    public Long getAntennaNum() {
        return antennaNum;
    }

    public void setAntennaNum(Long antennaNum) {
        this.antennaNum = antennaNum;
    }
}
