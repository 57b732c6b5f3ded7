/*
 * Builds a work-mode initialisation request from a hex parameter string and a type, and decodes
 * the reply. The constructors set the message type bits and id, then store the inputs. pack()
 * serialises them into cData and dataLen, so it must run after param and type are set. ackUnpack()
 * reads the reply's leading byte as the return code and attaches text for the two known codes.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;
import com.gg.reader.api.utils.HexUtils;
import com.gg.reader.api.utils.StringUtils;

import java.util.HashMap;

public class MsgTestWorkModeInit extends Message {
    private String param;
    private int type;

    public MsgTestWorkModeInit() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0x1b;

            this.dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgTestWorkModeInit(String param, int type) {
        this();
        this.param = param;
        this.type = type;
    }

    @Override
    public void pack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();

        // The param's bytes go first and the type follows as a single 8-bit field, so a null or
        // empty param leaves only the type byte.
        if(!StringUtils.isNullOfEmpty(this.param)) {
            buffer.put(HexUtils.hexString2Bytes(this.param));
        }
        buffer.putInt(this.type, 8);

        this.cData = buffer.asByteArray();
        this.dataLen = this.cData.length;
    }

    @Override
    public void ackUnpack() {
        HashMap<Byte, String> map = new HashMap<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "Failure.");
            }
        };

        // Any non-empty reply is accepted and only its first byte is read, and an unmapped code
        // sets the return code without a message.
        if (this.cData != null && this.cData.length > 0) {
            this.setRtCode(this.cData[0]);
            if (map.containsKey(this.cData[0])) {
                this.setRtMsg(map.get(this.cData[0]));
            }
        }
    }

    public String getParam() {
        return param;
    }

    public int getType() {
        return type;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setType(int type) {
        this.type = type;
    }
}
