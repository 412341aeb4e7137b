/*
 * Static wrappers over android.util.Log that put the area before the message, giving a line like
 * "VISIT: started" under the class's tag. The overloads without an area pass the message through
 * bare.
 */
package com.taldavo.sdk.internal.util;

import android.util.Log;

/**
 * The SDK's log: each line is tagged with its area (VISIT, AUDIO, ...) and the class's tag.
 */
public final class AppLogger {

    /**
     * Private, so the class is only used through its static methods.
     */
    private AppLogger() {
    }

    public static void debug(String area, String tag, String message) {
        Log.d(tag, area + ": " + message);
    }

    /**
     * Log.d appends the throwable's stack trace to the line.
     */
    public static void debug(String area, String tag, String message, Throwable throwable) {
        Log.d(tag, area + ": " + message, throwable);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String area, String tag, String message) {
        Log.i(tag, area + ": " + message);
    }

    public static void error(String area, String tag, String message) {
        Log.e(tag, area + ": " + message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String area, String tag, String message, Throwable throwable) {
        Log.e(tag, area + ": " + message, throwable);
    }
}
