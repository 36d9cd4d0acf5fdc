/*
 * Passes info, debug and error messages to android.util.Log at the matching priority, with tag and
 * message unchanged.
 */
package com.tutk.Logger;

import android.util.Log;

/**
 * Log helpers of the SDK.
 */
public class Glog {

    public static void I(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }
}
