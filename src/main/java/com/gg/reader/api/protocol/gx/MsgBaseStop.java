/*
 * Builds the stop command as a message of category 0010 and id 0xFF with no payload. It then reads
 * the reader's one-byte reply into a return code and a text.
 */
package com.gg.reader.api.protocol.gx;

import java.util.Hashtable;

/**
 * 停止读卡
 */
public class MsgBaseStop extends Message {

    public MsgBaseStop() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0010";
            this.msgType.msgId = (byte) 0xFF;
            this.dataLen = 0x00;
        } catch (Exception ex) {

        }
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> htError = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "Other error.");
            }
        };
        // Only a one-byte reply is read, and any other length leaves the code and text unset.
        // Codes other than 0 and 1 set the code without a text.
        if (null != this.cData && this.cData.length == 1) {
            this.setRtCode(this.cData[0]);
            if (htError.containsKey(this.cData[0])) {
                this.setRtMsg(htError.get(this.cData[0]));
            }
        }
    }
}
