/*
 * Gates debug logging behind one static flag that init() turns on for the whole process and that
 * nothing turns off.
 */
package id.co.a.util;

import android.util.Log;

/**
 * Debug log of the library; silent until init() switches it on.
 */
public final class Logger {

    private static boolean enabled = false;

    public static void init() {
        enabled = true;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
