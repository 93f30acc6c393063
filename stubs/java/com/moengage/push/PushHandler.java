// Stand-in for the MoEngage SDK's push handler (com.moengage.push.PushHandler): notification clicks.
package com.moengage.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PushHelper;
import com.moe.pushlibrary.SdkConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandler {

    /** Tracks the click once per armed push (PushHelper.setTrackingEnabled). */
    public void trackNotificationClick(Context context, Bundle extras) {
        PushHelper pushHelper = PushHelper.getInstance(context);
        if (!pushHelper.isTrackingEnabled()) {
            return;
        }
        pushHelper.setTrackingEnabled(false);
        try {
            MoEHelper.getInstance(context).trackEvent("NOTIFICATION_CLICKED_MOE",
                    new JSONObject().put("gcm_campaign_id", extras.getString("gcm_campaign_id")));
        } catch (JSONException e) {
            Log.e(SdkConfig.LOG_TAG, "PushHandler:trackNotificationClick", e);
        }
    }

    public void handleIntent(Context context, Intent intent) {
        PushHelper.handleIntent(intent);
    }

    /** Opens the app's launcher screen with the push's extras. */
    public void redirect(Activity activity, Bundle extras) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch != null) {
            activity.startActivity(launch.putExtras(extras));
        }
    }

    /** An activity started with a MoEngage push: its click is tracked. */
    public void handlePushPayload(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (PushUtils.isFromMoEngage(extras)) {
            trackNotificationClick(context, extras);
        }
    }
}
