package cn.rensator.rtklib.utils.encode;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648, with padding) over bytes.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
    }
}
