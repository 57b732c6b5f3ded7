/*
 * Builds the request that sets an RSSI calibration base value and decodes the device's reply to
 * it. The no-arg constructor fixes the message type bits and id with an empty payload, and the
 * byte-array constructor reuses it before reading the base value back from a payload. pack() turns
 * the stored value into cData and dataLen, and ackUnpack() maps the one-byte reply in cData to a
 * return code and text.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

import java.util.Hashtable;

public class MsgTestSetRssiCalibration extends Message {
    private int rssiBaseValue;


    public MsgTestSetRssiCalibration() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0x08;

            this.dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgTestSetRssiCalibration(byte[] data) {
        this();

        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                buffer.position(0);

                // The base value is the first 16 bits of the payload; a read failure is swallowed
                // and leaves the value at 0.
                this.rssiBaseValue = buffer.getInt(16);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();
        buffer.putInt(this.rssiBaseValue, 16);

        this.cData = buffer.asByteArray();
        this.dataLen = this.cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> map = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Set success.");
                put((byte) 0x01, "Other error.");
            }
        };

        // Only a reply of exactly one byte is decoded, and a code outside the map sets the return
        // code without a message.
        if (this.cData != null && this.cData.length == 1) {
            this.setRtCode(this.cData[0]);
            if (map.containsKey(this.cData[0])) {
                this.setRtMsg(map.get(this.cData[0]));
            }
        }
    }

    public int getRssiBaseValue() {
        return rssiBaseValue;
    }

    public void setRssiBaseValue(int rssiBaseValue) {
        this.rssiBaseValue = rssiBaseValue;
    }
}
