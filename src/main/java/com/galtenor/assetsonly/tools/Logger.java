/*
 * Maps the SDK's several log method names onto android.util.Log levels: i and info to info, e and
 * error to error, log and debug to debug.
 */
package com.galtenor.assetsonly.tools;

import android.util.Log;

/**
 * The SDK's log calls, in the forms its classes use, onto android.util.Log.
 */
public class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void error(String tag, Throwable tr) {
        // String.valueOf makes a null throwable log as "null" instead of throwing.
        Log.e(tag, String.valueOf(tr), tr);
    }

    public static void error(String tag, String msg, String detail) {
        // The detail is appended to the message, not passed as a throwable, so Log prints it as
        // plain text.
        Log.e(tag, msg + ": " + detail);
    }
}
