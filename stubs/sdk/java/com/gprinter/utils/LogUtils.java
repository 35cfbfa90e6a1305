/*
 * Stand-in for the Gprinter SDK (served by no registry): its logging helper.
 */
package com.gprinter.utils;

import android.util.Log;

public class LogUtils {
    public static void e(String tag, Object message) {
        Log.e(tag, String.valueOf(message));
    }
}
