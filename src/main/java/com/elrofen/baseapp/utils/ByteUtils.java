/*
 * Converts between numbers and big-endian byte arrays, and between byte arrays and upper-case hex
 * text.
 */
package com.elrofen.baseapp.utils;

/**
 * Numbers as big-endian bytes, and bytes as hex text (so a frame's ',' and '$' never appear in
 * them).
 */
public class ByteUtils {

    /** The low len bytes of value, most significant first: 258 with len 2 gives {0x01, 0x02}. */
    public static byte[] longToBytesByBig(long value, int len) {
        byte[] bytes = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            // Bytes above len are dropped: 0x10203 with len 2 gives {0x02, 0x03}.
            bytes[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return bytes;
    }

    /** Upper-case hex, two digits per byte: {0x01, 0x0A} gives "010A". */
    public static String bytesToStringByBig(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask stops sign extension, so 0xFF prints as "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The reverse of bytesToStringByBig; throws NumberFormatException on text that is not hex. */
    public static byte[] strToBytes(String str) {
        // An odd trailing character is ignored: "ABC" gives {0xAB}.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** The first len bytes read as an unsigned big-endian number. */
    public static int bytesToIntByBig(byte[] bytes, int len) {
        int value = 0;
        for (int i = 0; i < len && i < bytes.length; i++) {
            // Reading stops at the array's end: {0x01, 0x02} with len 4 gives 258.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
