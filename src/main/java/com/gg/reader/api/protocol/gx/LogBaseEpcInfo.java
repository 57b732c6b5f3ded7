/*
 * Builds an EPC tag upload from its payload, keeping the raw bytes and reading the EPC as hex and
 * the read result.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;
import com.gg.reader.api.utils.HexUtils;

/**
 * EPC标签上传
 */
public class LogBaseEpcInfo extends Message {
    /**
     * GClient sends uploads with this id in category 0010 to onTagEpcLog.
     */
    public static final byte MSG_ID = 0x00;

    private String epc;
    private int result;

    public LogBaseEpcInfo(byte[] data) {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0010";
            this.msgType.msgId = MSG_ID;
            this.cData = data;
            this.dataLen = data == null ? 0 : data.length;
        } catch (Exception ex) {

        }
        // Null, empty or short data leaves the unread fields at their defaults, epc null and
        // result 0; a read error is swallowed.
        if (null != data && data.length > 0) {
            try {
                // 16-bit EPC byte length, the EPC, 8-bit antenna id, 8-bit result (0 = read ok).
                BitBuffer bb = BitBuffer.wrap(data);
                bb.position(0);
                byte[] epcBytes = new byte[bb.getIntUnsigned(16)];
                for (int i = 0; i < epcBytes.length; i++) {
                    epcBytes[i] = bb.getByte();
                }
                this.epc = HexUtils.bytes2HexString(epcBytes);
                bb.getIntUnsigned(8);
                this.result = bb.getIntUnsigned(8);
            } catch (Exception ignored) {

            }
        }
    }

    public String getEpc() {
        return epc;
    }

    public int getResult() {
        return result;
    }
}
