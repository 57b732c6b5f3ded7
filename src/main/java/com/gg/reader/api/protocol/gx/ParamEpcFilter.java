/*
 * Writes one EPC filter into a BitBuffer and reads it back field by field in the same order,
 * keeping the match data as a hex string.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;
import com.gg.reader.api.utils.HexUtils;

/**
 * EPC match filter: 8-bit area, 16-bit start bit, 16-bit length in bits (4 per hex digit), then
 * the data bytes.
 */
public class ParamEpcFilter {
    private int area;
    private int bitStart;
    private String hexData;

    void write(BitBuffer bb) {
        bb.putInt(area, 8);
        bb.putInt(bitStart, 16);
        // The length field counts bits, four per hex digit: E2801 writes 20, followed by three
        // data bytes with the last byte's low half zero.
        bb.putInt(hexData.length() * 4, 16);
        bb.put(HexUtils.hexString2Bytes(hexData));
    }

    static ParamEpcFilter read(BitBuffer bb) {
        ParamEpcFilter filter = new ParamEpcFilter();
        filter.area = bb.getIntUnsigned(8);
        filter.bitStart = bb.getIntUnsigned(16);
        int bitLen = bb.getIntUnsigned(16);
        // Rounds the bit count up to whole bytes, so 20 bits read 3 bytes.
        byte[] data = new byte[(bitLen + 7) / 8];
        for (int i = 0; i < data.length; i++) {
            data[i] = bb.getByte();
        }
        // Keeps bitLen/4 digits and drops the padding: 3 bytes give 6 hex digits, of which 5 stay,
        // so E2801 comes back as written.
        filter.hexData = HexUtils.bytes2HexString(data).substring(0, bitLen / 4);
        return filter;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public int getBitStart() {
        return bitStart;
    }

    public void setBitStart(int bitStart) {
        this.bitStart = bitStart;
    }

    public String getHexData() {
        return hexData;
    }

    public void setHexData(String hexData) {
        this.hexData = hexData;
    }
}
