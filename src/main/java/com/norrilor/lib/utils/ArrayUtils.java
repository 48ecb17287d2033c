package com.norrilor.lib.utils;

import java.util.Locale;

/**
 * 数组工具
 */
public class ArrayUtils {

    /**
     * Bytes as upper-case hex pairs separated by spaces, e.g. {1, 0x2A, -1} gives "01 2A FF".
     */
    public static String byteArray2Hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append(String.format(Locale.US, "%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}
