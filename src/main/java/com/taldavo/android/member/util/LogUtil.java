/*
 * One static helper that writes errors through android.util.Log and never passes it a null
 * message.
 */
package com.taldavo.android.member.util;

import android.util.Log;

public class LogUtil {

    /**
     * Logs an error. A null message, as from an exception without one, is logged as "null".
     */
    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
