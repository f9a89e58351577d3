/*
 * Sends error reports to the SDK log as one line of code and message plus the stack trace, through
 * a single shared instance.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.util.Log;

import com.galtenor.assetsonly.tools.Logger;

/**
 * Logs the SDK's error reports: code, message and stack trace.
 */
public class ErrorLogger {
    private static final ErrorLogger instance = new ErrorLogger();

    /**
     * The context is ignored; every caller gets the same instance.
     */
    public static ErrorLogger getInstance(Context context) {
        return instance;
    }

    public void log(int code, String message, Throwable e) {
        Logger.error("ErrorLogger", "code=" + code + " " + message, Log.getStackTraceString(e));
    }
}
