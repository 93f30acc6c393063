// Stand-in for the MoEngage SDK's public facade (com.moe.pushlibrary.MoEHelper): forwards an activity's life cycle,
// user attributes, in-app callbacks and logout to MoEController.
package com.moe.pushlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.models.InAppMessage;
import com.moengage.inapp.InAppManager;
import com.moengage.push.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MoEHelper {
    private static final String EXTRA_RESTORING = "EXTRA_RESTORING";
    private static MoEHelper instance;

    private final Context context;
    private final MoEController controller;
    /** Set when the activity is re-created from a saved state, so its next resume is a configuration change. */
    private boolean restoring = false;

    public MoEHelper(Context context) {
        this.context = context.getApplicationContext();
        controller = new MoEController(this.context);
    }

    public static synchronized MoEHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MoEHelper(context);
        }
        return instance;
    }

    public void onStart(Activity activity) {
        MoELibrary.activityCount++;
        controller.onStart(activity, null);
    }

    public void onStop(Activity activity) {
        if (MoELibrary.activityCount > 0) {
            MoELibrary.activityCount--;
        }
        controller.onStop(activity, activity.isChangingConfigurations());
    }

    public void onResume(Activity activity) {
        InAppManager.getInstance().setCurrentActivity(activity);
        controller.onActivityResume(activity, restoring);
        restoring = false;
    }

    public void onPause(Activity activity) {
        InAppManager.getInstance().setCurrentActivity(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(EXTRA_RESTORING, true);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        restoring = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_RESTORING, false);
    }

    /** A push delivered to a running activity is handled as one that starts it. */
    public void onNewIntent(Activity activity, Intent intent) {
        PushManager.getInstance(context).getPushHandler().handlePushPayload(context, intent);
    }

    public void trackEvent(String eventName, JSONObject attributes) {
        controller.trackEvent(eventName, attributes);
    }

    public MoEHelper setUserAttribute(String name, String value) {
        return setUserAttribute(name, (Object) value);
    }

    public MoEHelper setUserAttribute(String name, int value) {
        return setUserAttribute(name, (Object) value);
    }

    private MoEHelper setUserAttribute(String name, Object value) {
        try {
            controller.trackUserAttribute(new JSONObject().put(name, value));
        } catch (JSONException e) {
            Log.e(SdkConfig.LOG_TAG, "MoEHelper:setUserAttribute", e);
        }
        return this;
    }

    /** The app displayed the in-app itself (selfHandled) or let the SDK show it: either way it is tracked as shown. */
    public void inAppShown(InAppMessage message, boolean selfHandled) {
        controller.trackInAppShown(message);
    }

    public void inAppClicked(InAppMessage message) {
        controller.trackInAppClicked(message);
        controller.sendInAppClickMessage(message);
    }

    public void inAppDismissed(String campaignId) {
        controller.trackInAppCloseButtonClicked(campaignId);
    }

    public void setExistingUser(boolean existingUser) {
        controller.setExistingUser(existingUser, context);
    }

    /** Clears the stored user data; messages sent meanwhile wait in MoEController's queue. */
    public void logoutUser() {
        MoEController.logoutInProgress = true;
        MoEController.logout(context);
    }
}
