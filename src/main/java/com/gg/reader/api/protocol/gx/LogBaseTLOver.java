/*
 * Wraps the TL-over upload, keeping its raw payload and reading nothing from it.
 */
package com.gg.reader.api.protocol.gx;

/**
 * TL读卡结束上传（无数据）
 */
public class LogBaseTLOver extends Message {
    /**
     * GClient sends uploads with this id to onTagTLOver.
     */
    public static final byte MSG_ID = 0x73;

    public LogBaseTLOver(byte[] data) {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0010";
            this.msgType.msgId = MSG_ID;
            this.cData = data;
            this.dataLen = data == null ? 0 : data.length;
        } catch (Exception ex) {

        }
    }
}
