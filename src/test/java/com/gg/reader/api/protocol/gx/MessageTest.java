/*
 * Checks GX protocol messages at byte level. For each message type, the payload written by pack or
 * ackPack is parsed back through its byte-array constructor. The reply helper feeds result bytes
 * through ackUnpack to check rtCode and rtMsg. Further tests round-trip a whole frame with its CRC
 * through toBytes and fromBytes in both framing modes, and check BitBuffer's signed and unsigned
 * field reads and writes.
 */
package com.gg.reader.api.protocol.gx;

import static org.junit.Assert.*;

import com.gg.reader.api.utils.BitBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Plays a reader's answer: the int arguments are cast to bytes, stored as cData, and parsed by
     * ackUnpack.
     */
    private static Message reply(Message m, int... bytes) {
        m.cData = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) m.cData[i] = (byte) bytes[i];
        m.ackUnpack();
        return m;
    }

    @Test
    public void readerMessagesPackAndParse() {
        MsgAppGetLxAirPortParam air = new MsgAppGetLxAirPortParam();
        air.setVoltage(3700); air.setElectricQuantity(80); air.setChargeState(1);
        air.ackPack();
        MsgAppGetLxAirPortParam airBack = new MsgAppGetLxAirPortParam(air.cData);
        assertEquals(3700, airBack.getVoltage());
        assertEquals(80, airBack.getElectricQuantity());
        assertEquals(1, airBack.getChargeState());

        MsgAppRestoreDefault restore = new MsgAppRestoreDefault();
        // 0xFFFFFFF0 is above Integer.MAX_VALUE, so it survives only if the field is written and
        // read as an unsigned 32-bit value held in a long.
        restore.setConfirmationCode(0xFFFFFFF0L);
        restore.pack();
        assertEquals(0xFFFFFFF0L, new MsgAppRestoreDefault(restore.cData).getConfirmationCode());
        assertEquals("Other error.", reply(new MsgAppRestoreDefault(), 1).getRtMsg());

        MsgAppSetBreakpointResume resume = new MsgAppSetBreakpointResume();
        resume.setOnOrOff(1);
        resume.pack();
        assertEquals(1, new MsgAppSetBreakpointResume(resume.cData).getOnOrOff());
        assertEquals("Set Fail.", reply(new MsgAppSetBreakpointResume(), 1).getRtMsg());

        MsgBaseInventoryTL tl = new MsgBaseInventoryTL();
        tl.setAntennaEnable(0x80000001L); tl.setInventoryMode(1); tl.setTimeout(3000);
        tl.pack();
        // pack also records dataLen; these three fields come to 10 bytes.
        assertEquals(10, tl.dataLen);
        MsgBaseInventoryTL tlBack = new MsgBaseInventoryTL(tl.cData);
        assertEquals(Long.valueOf(0x80000001L), tlBack.getAntennaEnable());
        assertEquals(1, tlBack.getInventoryMode());
        assertEquals(3000, tlBack.getTimeout());
        assertEquals("Filter parameter error.", reply(new MsgBaseInventoryTL(), 2).getRtMsg());

        MsgTestAntAutoPointSearch search = new MsgTestAntAutoPointSearch();
        search.setAnt(3);
        search.pack();
        assertArrayEquals(new byte[]{1, 0, 0, 0, 3}, search.cData);
        assertEquals(0, reply(new MsgTestAntAutoPointSearch(), 0).getRtCode());

        MsgTestAntConnectDetection detect = new MsgTestAntConnectDetection();
        detect.setThresholdValue(200);
        detect.pack();
        assertEquals(200, new MsgTestAntConnectDetection(detect.cData).getThresholdValue());
        MsgTestAntConnectDetection status = (MsgTestAntConnectDetection) reply(new MsgTestAntConnectDetection(), 4, 0, 0, 0, 5);
        assertEquals(4, status.getAntCount());
        assertEquals(5, status.getStatus());

        MsgTestEpcCommands epc = new MsgTestEpcCommands(0x20);
        // With all 32 bits set, this reads back as 4294967295, not -1, so the antenna mask is
        // unsigned.
        epc.setAntennaNum(0xFFFFFFFFL);
        epc.pack();
        assertEquals(Long.valueOf(0xFFFFFFFFL), new MsgTestEpcCommands(epc.cData, 0x20).getAntennaNum());
        assertEquals("Lock failure.", reply(new MsgTestEpcCommands(0x20), 3).getRtMsg());

        MsgTestSetRssiCalibration rssi = new MsgTestSetRssiCalibration();
        // A negative base value must survive pack and parse, so this field is signed.
        rssi.setRssiBaseValue(-70);
        rssi.pack();
        assertEquals(-70, new MsgTestSetRssiCalibration(rssi.cData).getRssiBaseValue());
        assertEquals("Set success.", reply(new MsgTestSetRssiCalibration(), 0).getRtMsg());

        MsgTestWorkModeInit init = new MsgTestWorkModeInit();
        init.setParam("0A0B"); init.setType(3);
        init.pack();
        assertArrayEquals(new byte[]{0x0A, 0x0B, 3}, init.cData);
        assertEquals("Failure.", reply(new MsgTestWorkModeInit(), 1).getRtMsg());

        // The multi-match end mark comes back signed, as MultiFilterUtils.get expects.
        ParamEpcFilter filter = new ParamEpcFilter();
        filter.setArea(1); filter.setBitStart(32); filter.setHexData("E2801");
        MsgBaseSetMultiMatchRule set = new MsgBaseSetMultiMatchRule();
        set.setPacketNumber(0xFFFFFFFEL); set.setFilter(filter);
        set.pack();
        // The ack is the set payload behind one extra leading zero byte, so the get parser finds
        // the same fields after its first byte.
        byte[] ack = new byte[set.cData.length + 1];
        System.arraycopy(set.cData, 0, ack, 1, set.cData.length);
        MsgBaseGetMultiMatchRule get = new MsgBaseGetMultiMatchRule();
        get.cData = ack;
        get.ackUnpack();
        // The stored 0xFFFFFFFE reads back signed, as -2.
        assertEquals(-2L, get.getPacketNumber());
        assertEquals(32, get.getFilter().getBitStart());
        assertEquals("E2801", get.getFilter().getHexData());
    }

    @Test
    public void frameRoundTripChecksCrc() {
        // 0x31C3 is the standard check value of CRC-16/XMODEM over the ASCII string "123456789".
        assertEquals(0x31C3, Message.crc16("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9));
        MsgBaseInventoryEpc inv = new MsgBaseInventoryEpc();
        inv.setAntennaEnable(1L); inv.setInventoryMode(1);
        inv.pack();

        // Both framings must decode to the same type, id and payload.
        for (boolean rs485 : new boolean[]{false, true}) {
            byte[] frame = inv.toBytes(rs485);
            Message back = Message.fromBytes(frame);
            assertEquals("0010", back.msgType.mt_8_11);
            assertEquals(0x10, back.msgType.msgId);
            assertArrayEquals(inv.cData, back.cData);
            assertFalse(back.isUpload());
        }

        byte[] upload = new MsgBaseStop().toBytes(false);
        // Setting bit 0x10 of byte 3 marks the frame as an upload. The CRC is then recomputed over
        // the bytes from index 1 up to, but not including, the last two, and stored high byte
        // first, so fromBytes still accepts the frame.
        upload[3] |= 0x10;
        int crc = Message.crc16(upload, 1, upload.length - 3);
        upload[upload.length - 2] = (byte) (crc >> 8);
        upload[upload.length - 1] = (byte) crc;
        Message up = Message.fromBytes(upload);
        assertTrue(up.isUpload());
        assertEquals((byte) 0xFF, up.msgType.msgId);

        // Flipping one bit of the CRC's low byte must make fromBytes throw.
        upload[upload.length - 1] ^= 1;
        try {
            Message.fromBytes(upload);
            fail("bad CRC accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void bitBufferSignedAndUnsignedEdges() {
        BitBuffer bb = BitBuffer.wrap(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE});
        // The same eight bits read as 255 unsigned or -1 signed; position(0) rewinds between
        // reads.
        assertEquals(255, bb.getIntUnsigned(8));
        bb.position(0);
        assertEquals(-1, bb.getInt(8));
        bb.position(0);
        assertEquals(0xFFFFFFFEL, bb.getLongUnsigned(32));
        bb.position(0);
        assertEquals(-2L, bb.getLong(32));

        BitBuffer out = BitBuffer.allocateDynamic();
        // Writes 3 + 5 + 32 + 16 + 1 = 57 bits, padded to 8 bytes. For example, 5 in 3 bits is 101
        // and -2 in 5 bits is 11110, which together give the first byte 10111110 = 0xBE.
        out.putInt(5, 3);
        out.putInt(-2, 5);
        out.putLong(0x80000000L, 32);
        out.put(-32768, 16);
        out.putInt(1, 1);
        byte[] bytes = out.asByteArray();
        assertArrayEquals(new byte[]{(byte) 0xBE, (byte) 0x80, 0, 0, 0, (byte) 0x80, 0, (byte) 0x80}, bytes);
        BitBuffer in = BitBuffer.wrap(bytes);
        assertEquals(5, in.getIntUnsigned(3));
        assertEquals(-2, in.getInt(5));
        assertEquals(0x80000000L, in.getLongUnsigned(32));
        assertEquals(-32768, in.getInt(16));
        // The last byte is the single 1 bit plus seven zero padding bits; after it, nothing is
        // left to read.
        assertEquals(0x80, in.getIntUnsigned(8));
        try {
            in.getByte();
            fail("read past the end");
        } catch (RuntimeException expected) {
        }
    }
}
