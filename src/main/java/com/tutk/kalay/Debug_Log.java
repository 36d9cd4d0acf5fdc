/*
 * Thin wrappers over android.util.Log that drop info and debug messages unless the shared static
 * isDebug flag is set.
 */
package com.tutk.kalay;

import android.util.Log;

/**
 * Logging that is on only while a device's debug mode is on (isDebug).
 */
public class Debug_Log {
    public static boolean isDebug = false;

    public static void i(String tag, String msg) {
        if (isDebug)
            Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug)
            Log.d(tag, msg);
    }
}
