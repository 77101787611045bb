/*
 * Each level method forwards to the matching android.util.Log call only while one static flag is
 * set. The flag starts false, init is the only code here that changes it, and nothing here clears
 * it again.
 */
package com.fenvitor.beaglepro.util;

import android.util.Log;

/**
 * android.util.Log behind one switch: nothing is logged until init() is called (App.onCreate).
 */
public class LogUtil {

    private static boolean enabled;

    public static void init() {
        enabled = true;
    }

    public static void v(String tag, String msg) {
        if (enabled) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }
}
