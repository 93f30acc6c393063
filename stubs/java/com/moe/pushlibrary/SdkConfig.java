// Stand-in for the MoEngage SDK's configuration (com.moe.pushlibrary.SdkConfig): log tag, registration mode, session.
package com.moe.pushlibrary;

public final class SdkConfig {
    public static final String LOG_TAG = "MoEngage";

    /** 1: the SDK itself asks for a push token from onStart while none is stored. */
    public static int getRegistrationMode() {
        return 1;
    }

    /** A session lasts while at least one activity is started. */
    public static boolean isSessionActive() {
        return MoELibrary.getActivityCount() > 0;
    }
}
