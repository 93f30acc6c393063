// Stand-in for the MoEngage SDK's library state (com.moe.pushlibrary.MoELibrary): the started-activity count.
package com.moe.pushlibrary;

public final class MoELibrary {
    public static final String TAG = SdkConfig.LOG_TAG;
    /** Counted by MoEHelper.onStart/onStop. */
    static int activityCount = 0;

    public static int getActivityCount() {
        return activityCount;
    }
}
