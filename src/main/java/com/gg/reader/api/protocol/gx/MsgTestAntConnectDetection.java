/*
 * Builds test message 0x19 with type bits "0101" for antenna connection detection. An optional
 * one-byte threshold is sent with parameter id 1, and Integer.MAX_VALUE marks it as unset. pack
 * and ackPack encode the same payload. The byte[] constructor parses that payload back. ackUnpack
 * reads an antenna count and a 32-bit status word, which toBinaryBuilder renders as a zero-padded
 * bit string.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

public class MsgTestAntConnectDetection extends Message {
    private int antCount;
    private int status;
    /**
     * While this stays at MAX_VALUE, pack and ackPack produce an empty payload with dataLen 0.
     */
    private int thresholdValue = Integer.MAX_VALUE;

    public MsgTestAntConnectDetection() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 0x19;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestAntConnectDetection(byte[] data) {
        this();

        if (null != data) {
            try {
                if (data.length > 0) {
                    BitBuffer buffer = BitBuffer.wrap(data);
                    buffer.position(0);
                    //buffer max position is data.length * 8 , position() / 8 is current processed data index
                    while (buffer.position() / 8 < data.length) {
                        // Each pass reads a one-byte parameter id. Only id 1 is followed by a
                        // one-byte value. Any other id consumes just its own byte, so {1, 10} sets
                        // the threshold to 10 and {2, 1, 10} does too.
                        switch (buffer.getByte()) {
                            case 1: {
                                thresholdValue = buffer.getIntUnsigned(8);
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Left-pads the binary status with zeros to antCount digits. For example, status 5 with
     * antCount 4 gives "0101". Longer strings are not cut.
     */
    public StringBuilder toBinaryBuilder(int antCount) {
        String binStatusStr = Integer.toBinaryString(status);
        StringBuilder sb = new StringBuilder(binStatusStr);
        int loss = antCount - binStatusStr.length();
        if (loss > 0) {
            sb.reverse();
            // A "%0nd" format of 0 yields n zero characters. Reversing before and after appending
            // them puts the zeros in front.
            sb.append(String.format("%0" + loss + "d", 0));
            sb.reverse();
        }
        return sb;
    }

    /**
     * Pads to the antCount from the last ackUnpack or setAntCount. With 0 it never pads.
     */
    public StringBuilder toBinaryBuilder() {
        return toBinaryBuilder(antCount);
    }


    @Override
    public void pack() {
        try {
            BitBuffer b = BitBuffer.allocateDynamic();

            // The threshold is written in 8 bits, so only its low byte reaches the payload.
            if (Integer.MAX_VALUE != thresholdValue) {
                b.putInt(1, 8);
                b.putInt(thresholdValue, 8);
            }

            this.cData = b.asByteArray();
            dataLen = this.cData.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ackPack() {
        try {
            BitBuffer b = BitBuffer.allocateDynamic();

            if (Integer.MAX_VALUE != thresholdValue) {
                b.putInt(1, 8);
                b.putInt(thresholdValue, 8);
            }

            this.cData = b.asByteArray();
            dataLen = this.cData.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ackUnpack() {
        // The reply holds a count byte and then 32 status bits, with no return code byte. The code
        // is set to 0 whenever the reply is non-empty.
        if (null != cData && cData.length > 0) {
            BitBuffer buffer = BitBuffer.wrap(cData);
            buffer.position(0);

            //ant count
            antCount = buffer.getIntUnsigned(8);

            //ant status
            status = buffer.getIntUnsigned(32);

            setRtCode((byte) 0x0);
        }
    }

    public int getAntCount() {
        return antCount;
    }

    public int getStatus() {
        return status;
    }

    public int getThresholdValue() {
        return thresholdValue;
    }

    public void setAntCount(int antCount) {
        this.antCount = antCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setThresholdValue(int thresholdValue) {
        this.thresholdValue = thresholdValue;
    }
}
