/*
 * Static logger that writes to logcat under a settable default tag and splits long messages into
 * chunks of at most 4000 characters. A global flag turns logcat output on or off. dataLog also
 * appends a timestamped line to a text file under the app's external files directory. It only
 * writes after createDataLoggerFile has set the file, and that call also deletes log files older
 * than a week.
 */
package com.norrilor.lib.log;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.norrilor.lib.utils.FileUtils;
import com.norrilor.lib.utils.TimeUtils;

import java.io.File;
import java.io.IOException;

public class Logger {
    private static String mLogTag = "norriLor-And";

    /**
     * Gates only logcat output; saveLogData writes to the file whatever its value.
     */
    private static boolean mLogFlag = true;


    public static void setLogTag(String logTag) {
        mLogTag = logTag;
    }

    public static void d(String msg){
        show(Log.DEBUG, mLogTag, msg);
    }

    public static void d(String tag, String msg){
        show(Log.DEBUG, tag, msg);
    }

    public static void w(String msg){
        show(Log.WARN, mLogTag, msg);
    }

    public static void i(String msg){
        show(Log.INFO, mLogTag, msg);
    }

    public static void e(String msg){
        show(Log.ERROR, mLogTag, msg);
    }

    public static void v(String msg){
        show(Log.VERBOSE, mLogTag, msg);
    }

    public static void debugMethod(Class<?> classes, String methodName, String results){
        // Logs under the default tag as "Name, method, results".
        d(classes.getSimpleName() + ", " + methodName + ", " + results);
    }

    private static void show(int level, String logTag, String msg){
        // A level outside VERBOSE through ASSERT matches no case and logs nothing.
        switch (level){
            case Log.VERBOSE:
                // Each 4000-character chunk is logged by a recursive call, which cannot split
                // again, and the remainder is logged after the loop. For example, 9000 characters
                // log as 4000, 4000 and 1000.
                if (msg.length() > 4000) {
                    while (msg.length() > 4000) {
                        show(level, logTag, msg.substring(0, 4000));
                        msg = msg.substring(4000, msg.length());
                    }
                }
                if (mLogFlag) Log.v(logTag, msg);
                break;

            case Log.DEBUG:
                if (msg.length() > 4000) {
                    while (msg.length() > 4000) {
                        show(level, logTag, msg.substring(0, 4000));
                        msg = msg.substring(4000, msg.length());
                    }
                }
                if (mLogFlag) Log.d(logTag, msg);
                break;

            case Log.INFO:
                if (msg.length() > 4000) {
                    while (msg.length() > 4000) {
                        show(level, logTag, msg.substring(0, 4000));
                        msg = msg.substring(4000, msg.length());
                    }
                }
                if (mLogFlag) Log.i(logTag, msg);
                break;

            case Log.WARN:
                if (msg.length() > 4000) {
                    while (msg.length() > 4000) {
                        show(level, logTag, msg.substring(0, 4000));
                        msg = msg.substring(4000, msg.length());
                    }
                }
                if (mLogFlag) Log.w(logTag, msg);
                break;

            case Log.ERROR:
                if (msg.length() > 4000) {
                    while (msg.length() > 4000) {
                        show(level, logTag, msg.substring(0, 4000));
                        msg = msg.substring(4000, msg.length());
                    }
                }
                if (mLogFlag) Log.e(logTag, msg);
                break;

            case Log.ASSERT:
                if (msg.length() > 4000) {
                    while (msg.length() > 4000) {
                        show(level, logTag, msg.substring(0, 4000));
                        msg = msg.substring(4000, msg.length());
                    }
                }
                if (mLogFlag) Log.wtf(logTag, msg);
                break;
        }
    }

    public static void dataLog(String text){
        d(text);
        saveLogData(text);
    }

    public static boolean enableLog(){
        // The assignment's value is returned, so this always returns true, and disableLog always
        // returns false.
        return mLogFlag = true;
    }

    public static boolean disableLog(){
        return mLogFlag = false;
    }

    private static File mDataLoggerDirectory;
    private static File mDataLoggerFile;

    public static void createDataLoggerFile(Context context){
        mDataLoggerDirectory = new File(context.getExternalFilesDir(null), "logger");

        if(!mDataLoggerDirectory.exists())
        {
            // The directory is created if missing, but the result is not checked. If creation
            // fails, listFiles returns null, which deleteOldFiles handles.
            mDataLoggerDirectory.mkdir();
        }

        // The file name comes from TimeUtils.dateString(), so later calls that produce the same
        // string point at the same file.
        mDataLoggerFile = new File(mDataLoggerDirectory.toString(),
                TimeUtils.dateString() + ".txt");

        // Must run after the directory is set, because deleteOldFiles lists it.
        deleteOldFiles();
    }

    public static void deleteOldFiles(){
        File[] files = mDataLoggerDirectory.listFiles();
        // null when the directory could not be made
        if (files == null) return;
        // Files last modified more than a week ago are removed.
        long threshold = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;

        for(int j=0;j<files.length;j++)
        {
            File file =files[j];
            long lastModified = file.lastModified();

            // A file is deleted only if its last-modified time is before the threshold; any newer
            // file stays.
            if(lastModified<threshold){
                file.delete();
            }
        }
    }

    private static void saveLogData(String text){
        // Without a prior createDataLoggerFile call, file logging is silently skipped.
        if(mDataLoggerFile == null) return;

        if (!mDataLoggerFile.exists()) {
            try {
                // If creation fails, the trace is printed and the write below is still attempted.
                mDataLoggerFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Each line is prefixed with the current time in this bracketed format.
        text = TimeUtils.nowTimeString("[yyyy-MM-dd|HH:mm:ss] , ") + text;

        try {
            FileUtils.writeMessage(mDataLoggerFile, text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
