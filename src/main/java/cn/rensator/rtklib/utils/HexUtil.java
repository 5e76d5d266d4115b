package cn.rensator.rtklib.utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex and text views of received bytes, for logs and for the NTRIP source table.
 */
public class HexUtil {

    public static String toHexString(byte[] data) {
        return data == null ? "" : toHexString(data, data.length);
    }

    /**
     * The first len bytes, two upper-case digits each, no separator.
     */
    public static String toHexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; data != null && i < len && i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Unsigned byte values held in shorts; a space between them when addSpace.
     */
    public static String toHexString(short[] data, boolean addSpace) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; data != null && i < data.length; i++) {
            if (addSpace && i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String toString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
