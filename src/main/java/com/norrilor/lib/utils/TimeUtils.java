package com.norrilor.lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtils {

    /**
     * Today's date as "yyyy-MM-dd" (the data log's file name).
     */
    public static String dateString() {
        return nowTimeString("yyyy-MM-dd");
    }

    /**
     * The current time in the given SimpleDateFormat pattern.
     */
    public static String nowTimeString(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
