// Stand-in for the MoEngage SDK's preferences (com.moengage.prefs.SdkPreferences): app id, push token,
// registration state, versions, kept in the "pref_moe" shared preferences.
package com.moengage.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SdkPreferences {
    public static final String PREF_NAME = "pref_moe";
    private static final SdkPreferences instance = new SdkPreferences();

    public static SdkPreferences getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void initialize(Context context) {
        // loads the preferences file
        prefs(context);
    }

    /** The manifest's APP_ID meta-data, or null. */
    public String getAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getPushToken(Context context) {
        return prefs(context).getString("push_token", "");
    }

    public void setPushToken(Context context, String token) {
        prefs(context).edit().putString("push_token", token).apply();
    }

    public boolean isPushRegistered(Context context) {
        return !getPushToken(context).isEmpty();
    }

    public boolean isPushRegistrationEnabled(Context context) {
        return prefs(context).getBoolean("push_registration_enabled", true);
    }

    public boolean isDeviceAdded(Context context) {
        return prefs(context).getBoolean("device_added", false);
    }

    public void setDeviceAdded(Context context, boolean added) {
        prefs(context).edit().putBoolean("device_added", added).apply();
    }

    public void setLoggedOut(Context context, boolean loggedOut) {
        prefs(context).edit().putBoolean("logged_out", loggedOut).apply();
    }

    public int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public int getStoredAppVersion(Context context) {
        return prefs(context).getInt("app_version", 0);
    }

    public void storeAppVersion(Context context, int version) {
        prefs(context).edit().putInt("app_version", version).apply();
    }

    /** Semicolon-separated names of the events that trigger in-apps; null when the server sent none. */
    public String getSmartTriggerList(Context context) {
        return prefs(context).getString("smart_triggers", null);
    }

    /** Forgets what belonged to the user: trigger list, in-app sync time, advertising id. */
    public void clearUserData(Context context) {
        prefs(context).edit().remove("smart_triggers").remove("inapp_last_sync").remove("gaid").remove("gaid_lat").apply();
    }

    public int getPushFailureCount(Context context) {
        return prefs(context).getInt("push_fail_count", 0);
    }
}
