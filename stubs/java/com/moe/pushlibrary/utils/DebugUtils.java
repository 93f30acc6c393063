// Stand-in for the MoEngage SDK's debug switch (com.moe.pushlibrary.utils.DebugUtils).
package com.moe.pushlibrary.utils;

import android.util.Log;

import com.moe.pushlibrary.SdkConfig;

public final class DebugUtils {
    /** On when the SDK's log tag is set loggable at DEBUG (adb shell setprop log.tag.MoEngage DEBUG). */
    public static boolean isDebug() {
        return Log.isLoggable(SdkConfig.LOG_TAG, Log.DEBUG);
    }
}
