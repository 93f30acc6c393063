/*
 * Activity launched from a tapped push notification that records the click, lets the push handler
 * process the intent and dismisses the notification. It then runs the action named by action_tag
 * with action_payload, or falls back to the handler's redirect, and finishes itself. Whether
 * gcm_webUrl is present is read before any handling starts and decides the final web-URL step.
 */
package com.moe.pushlibrary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.moe.pushlibrary.PushHelper;
import com.moe.pushlibrary.utils.DebugUtils;
import com.moengage.ActionManager;
import com.moengage.push.PushHandler;
import com.moengage.push.PushManager;
import com.moengage.push.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTracker extends FragmentActivity {

    private static final boolean DEBUG = DebugUtils.isDebug();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            Log.d(PushHelper.TAG, "PushTracker:Reached --------------");
        }
        final Intent intent = getIntent();
        if (null == intent) {
            return;
        }
        final Bundle extras = intent.getExtras();
        // Without extras there is no notification data to track, so processing stops here.
        if (null == extras) {
            return;
        }
        boolean webUrlPresent = intent.hasExtra("gcm_webUrl");
        // Tracking is switched on before the click is recorded below.
        PushHelper.getInstance(this).setTrackingEnabled(true);
        final PushHandler pushManager = PushManager.getInstance(getApplicationContext())
                .getPushHandler();
        pushManager.trackNotificationClick(getApplicationContext(), extras);
        pushManager.handleIntent(getApplicationContext(), getIntent());
        // The notification id comes from the same extras, so the tapped notification is removed
        // from the tray.
        PushUtils
                .dismissNotification(this,
                        PushUtils.getNotificationId(extras));

        if (extras.containsKey("action_tag")) {
            if (DEBUG) {
                Log.d(PushHelper.TAG,
                        "PushTracker: Redirecting to ActionMappper");
            }
            String tag = extras.getString("action_tag");
            String payload = extras.getString("action_payload");
            try {
                // A missing payload becomes an empty string, which JSONObject rejects with a
                // JSONException, so the action is skipped and only logged.
                JSONObject newPayload = new JSONObject(null == payload ? "" : payload);
                ActionManager.getInstance().performAction(this, tag, newPayload,
                        null, null);
            } catch (JSONException e) {
                if (DEBUG) {
                    Log.e(PushHelper.TAG,
                            "PushTracker: error converting string to JSON,"
                                    + e.getMessage());
                }
            }
        } else {
            // With no action tag, the push handler decides from the extras where to send the user.
            pushManager.redirect(this,
                    extras);
        }

        if (webUrlPresent) {
            PushHelper.getInstance(getApplicationContext()).handleWebUrl();
        }

        // The activity closes once dispatch is done, so it does not remain in the back stack.
        finish();
        if (DEBUG) {
            Log.d(PushHelper.TAG, "PushTracker:Completed --------------");
        }
    }
}
