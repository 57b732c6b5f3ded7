package com.gg.reader.api.utils;

import java.nio.BufferUnderflowException;
import java.util.Arrays;

/**
 * Big-endian bit buffer: values are read and written most significant bit first, at a position
 * counted in bits. A wrapped buffer reads the given bytes; a dynamic one grows as it is written.
 */
public class BitBuffer {
    private byte[] data;
    private int position;
    // number of valid bits
    private int limit;

    private BitBuffer(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public static BitBuffer wrap(byte[] data) {
        return new BitBuffer(data, data.length * 8);
    }

    public static BitBuffer allocateDynamic() {
        return new BitBuffer(new byte[16], 0);
    }

    public int position() {
        return position;
    }

    public void position(int position) {
        this.position = position;
    }

    private long getBits(int bits) {
        if (position + bits > limit) {
            throw new BufferUnderflowException();
        }
        long value = 0;
        for (int i = 0; i < bits; i++, position++) {
            int bit = (data[position >> 3] >> (7 - (position & 7))) & 1;
            value = (value << 1) | bit;
        }
        return value;
    }

    private void putBits(long value, int bits) {
        int end = position + bits;
        if ((end + 7) / 8 > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, (end + 7) / 8));
        }
        for (int i = bits - 1; i >= 0; i--, position++) {
            int mask = 0x80 >> (position & 7);
            if (((value >> i) & 1) != 0) {
                data[position >> 3] |= mask;
            } else {
                data[position >> 3] &= ~mask;
            }
        }
        limit = Math.max(limit, position);
    }

    /** Unsigned value of 1..32 bits; 32 bits give the raw bit pattern as an int. */
    public int getIntUnsigned(int bits) {
        return (int) getBits(bits);
    }

    /** Unsigned value of 1..64 bits; 64 bits give the raw bit pattern. */
    public long getLongUnsigned(int bits) {
        return getBits(bits);
    }

    /** Two's complement value of 1..32 bits. */
    public int getInt(int bits) {
        return (int) getLong(bits);
    }

    /** Two's complement value of 1..64 bits. */
    public long getLong(int bits) {
        long value = getBits(bits);
        return bits < 64 ? (value << (64 - bits)) >> (64 - bits) : value;
    }

    public byte getByte() {
        return (byte) getBits(8);
    }

    /** Writes the low bits of the value. */
    public void putInt(int value, int bits) {
        putBits(value, bits);
    }

    public void putLong(long value, int bits) {
        putBits(value, bits);
    }

    public void put(long value, int bits) {
        putBits(value, bits);
    }

    public void put(byte[] bytes) {
        for (byte b : bytes) {
            putBits(b, 8);
        }
    }

    /** The written (or wrapped) bytes, the last one padded with zero bits. */
    public byte[] asByteArray() {
        return Arrays.copyOf(data, (limit + 7) / 8);
    }
}
