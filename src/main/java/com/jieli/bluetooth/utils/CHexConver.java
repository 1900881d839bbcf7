/*
 * Static helpers that convert bytes to hex text and convert between ints and big-endian bytes; the
 * readers treat each byte as unsigned.
 */
package com.jieli.bluetooth.utils;

/**
 * Byte and hex conversions; multi-byte integers are big-endian.
 */
public class CHexConver {

    public static String byte2HexStr(byte[] data, int len) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(len, data.length); i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
            if (i < len - 1) sb.append(' ');
        }
        return sb.toString();
    }

    public static byte[] intToBigBytes(int value) {
        // e.g. 0x01020304 becomes {1, 2, 3, 4}.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static int bytesToInt(byte high, byte low) {
        // e.g. high 0x12 and low 0x34 give 0x1234, which is 4660.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static int bytesToInt(byte[] data) {
        int value = 0;
        // At most the first four bytes are read; a shorter array yields a smaller value, e.g.
        // {0x01, 0x02} gives 258.
        for (int i = 0; i < 4 && i < data.length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }
}
