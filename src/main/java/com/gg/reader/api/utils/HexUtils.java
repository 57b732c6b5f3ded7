package com.gg.reader.api.utils;

public class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** "0A0B" gives {0x0A, 0x0B}; an odd last digit fills the high half of the last byte. */
    public static byte[] hexString2Bytes(String hex) {
        byte[] out = new byte[(hex.length() + 1) / 2];
        for (int i = 0; i < hex.length(); i++) {
            int digit = Character.digit(hex.charAt(i), 16);
            out[i / 2] |= (byte) (i % 2 == 0 ? digit << 4 : digit);
        }
        return out;
    }

    /** Upper-case hex, two digits a byte. */
    public static String bytes2HexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
