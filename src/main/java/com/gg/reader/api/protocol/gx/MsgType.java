package com.gg.reader.api.protocol.gx;

/**
 * Category (4 binary digits, bits 11..8 of the control word) and id (bits 7..0) of a message.
 */
public class MsgType {
    public String mt_8_11;
    public byte msgId;
}
