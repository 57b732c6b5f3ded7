/*
 * Builds test message 0x18 with type bits "0101", which carries an optional ant value. Callers set
 * ant before sending, as main does with a synchronous GClient send. pack encodes ant, and
 * ackUnpack turns the first reply byte into a return code and text.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.dal.GClient;
import com.gg.reader.api.utils.BitBuffer;

import java.util.HashMap;

public class MsgTestAntAutoPointSearch extends Message {
    private long ant;

    public MsgTestAntAutoPointSearch() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 0x18;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack() {
        try {
            BitBuffer b = BitBuffer.allocateDynamic();

            // With ant 0 nothing is written, so dataLen keeps the 0 set by the constructor.
            if (0 != ant) {
                // Parameter id 1 goes in 8 bits and ant in 32 bits, so ant 1 gives 40 bits of
                // payload.
                b.putInt(1, 8);
                b.putLong(ant, 32);
                this.cData = b.asByteArray();
                dataLen = this.cData.length;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void ackUnpack() {
        HashMap<Byte, String> map = new HashMap<Byte, String>() {
            {
                this.put((byte) 0x0, "Success.");
                this.put((byte) 0x1, "failure.");
            }
        };

        if (null != cData && cData.length > 0) {
            this.setRtCode(cData[0]);
            // Codes other than 0 and 1 set only the return code and leave the text unchanged.
            if (map.containsKey(cData[0])) {
                this.setRtMsg(map.get(cData[0]));
            }
        }
    }

    public static void main(String[] args) {
        GClient client = new GClient();

        MsgTestAntAutoPointSearch msg = new MsgTestAntAutoPointSearch();
        msg.setAnt(1L);
        client.sendSynMsg(msg);
    }

    public long getAnt() {
        return ant;
    }

    public void setAnt(long ant) {
        this.ant = ant;
    }
}
