/*
 * Writes debug lines to logcat at error level, prefixed with "==========", only while
 * IS_Debug_mode is true.
 */
package com.norbero.utils;

import android.util.Log;

public class LogUtil {
    /**
     * Public, static and mutable, so any code can turn logging on or off at runtime.
     */
    public static boolean IS_Debug_mode = true;

    public static void Print(String tag, String s) {
        if (IS_Debug_mode)
            Log.e(tag, "==========" + s);
    }
}
