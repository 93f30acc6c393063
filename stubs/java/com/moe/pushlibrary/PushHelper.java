// Stand-in for the MoEngage SDK's push helper (com.moe.pushlibrary.PushHelper; also called as
// com.moengage.push.PushHelper): the click-tracking switch and the web URL a push opens.
package com.moe.pushlibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PushHelper {
    public static final String TAG = SdkConfig.LOG_TAG;
    private static PushHelper instance;
    /** The "gcm_webUrl" of the last push intent handled, opened by handleWebUrl. */
    private static String pendingWebUrl;

    private final Context context;
    private boolean trackingEnabled = false;

    private PushHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PushHelper(context);
        }
        return instance;
    }

    /** Arms the tracking of one notification click (see PushHandler.trackNotificationClick). */
    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public static void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("gcm_webUrl")) {
            pendingWebUrl = intent.getStringExtra("gcm_webUrl");
        }
    }

    public void handleWebUrl() {
        if (pendingWebUrl != null) {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingWebUrl));
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingWebUrl = null;
            context.startActivity(browser);
        }
    }
}
