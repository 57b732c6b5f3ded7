/*
 * Builds the request with message id 0x57 and no payload, and parses or builds the 4-byte reply:
 * an unsigned 16-bit voltage, then 8-bit electricQuantity and 8-bit chargeState, read from bit 0.
 * The byte-array constructor and ackUnpack decode this layout, and ackPack encodes it, so values
 * round-trip.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

/**
 * @Description 获取气泵参数
 */
public class MsgAppGetLxAirPortParam extends Message {

    private int voltage;
    private int electricQuantity;
    private int chargeState;

    /**
     * 初始化消息类型
     */
    public MsgAppGetLxAirPortParam() {
        try {
//            设置消息类型
            msgType = new MsgType();
            msgType.mt_8_11 = "0001";
            msgType.msgId = 0x57;
            // The request carries no payload, and pack leaves cData untouched.
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgAppGetLxAirPortParam(byte[] data) {
        // Calling this() first gives a parsed instance the same message type as a new request.
        this();
        if (data != null) {
            if (data.length > 0) {
                try {
                    BitBuffer bitBuffer = BitBuffer.wrap(data);
                    // A shorter array throws partway, and the exception is discarded, so fields
                    // read before the failure keep their values and the rest stay 0.
                    bitBuffer.position(0);
                    voltage = bitBuffer.getIntUnsigned(16);
                    electricQuantity = bitBuffer.getIntUnsigned(8);
                    chargeState = bitBuffer.getIntUnsigned(8);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void pack() {

    }

    @Override
    public void ackPack() {
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();
            bb.putInt(voltage, 16);
            bb.putInt(electricQuantity, 8);
            bb.putInt(chargeState, 8);
            cData = bb.asByteArray();
            // dataLen is taken from the array actually produced, 2 + 1 + 1 = 4 bytes.
            dataLen = cData.length;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void ackUnpack() {
        // Null or empty cData leaves the fields and return code unchanged; a short array throws
        // here, because no try block catches it.
        if (cData != null && cData.length > 0) {
            BitBuffer input = BitBuffer.wrap(cData);
            input.position(0);
            voltage = input.getIntUnsigned(16);
            electricQuantity = input.getIntUnsigned(8);
            chargeState = input.getIntUnsigned(8);
            // The success code is set only after all three fields decode.
            setRtCode((byte) 0);
        }
    }

    @Override
    public String toString() {
        return "MsgAppGetLxAirPortParam{" +
                "voltage=" + voltage +
                ", electricQuantity=" + electricQuantity +
                ", chargeState=" + chargeState +
                '}';
    }

    public int getChargeState() {
        return chargeState;
    }

    public int getElectricQuantity() {
        return electricQuantity;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setChargeState(int chargeState) {
        this.chargeState = chargeState;
    }

    public void setElectricQuantity(int electricQuantity) {
        this.electricQuantity = electricQuantity;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }
}
