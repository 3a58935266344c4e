/*
 * Thin static wrappers that pass tag, message and throwable straight to android.util.Log.
 */
package com.caldanor.igm.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class LOG {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
