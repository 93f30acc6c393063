// Stand-in for the MoEngage SDK's utils (com.moe.pushlibrary.utils.CommonUtils): install referrer, permissions.
package com.moe.pushlibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.moengage.prefs.SdkPreferences;

public final class CommonUtils {
    private static final String INSTALL_REFERRER = "install_referrer";

    public static String getInstallReferrer(Context context) {
        return context.getSharedPreferences(SdkPreferences.PREF_NAME, Context.MODE_PRIVATE).getString(INSTALL_REFERRER, null);
    }

    public static void clearInstallReferrer(Context context) {
        context.getSharedPreferences(SdkPreferences.PREF_NAME, Context.MODE_PRIVATE).edit().remove(INSTALL_REFERRER).apply();
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
