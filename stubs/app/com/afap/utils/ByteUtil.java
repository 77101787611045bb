// Stand-in for the com.afap utils library, which no registry serves: bytes as upper-case hex, e.g. "[A5, 5A, 11]".
package com.afap.utils;

public class ByteUtil {

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.append(']').toString();
    }
}
