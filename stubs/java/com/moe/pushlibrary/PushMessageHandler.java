// Stand-in for the MoEngage SDK's push entry (com.moe.pushlibrary.PushMessageHandler): hands each received push to
// the PushMessageListener registered with PushManager.
package com.moe.pushlibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.moengage.push.PushManager;
import com.moengage.push.PushMessageListener;

public final class PushMessageHandler {

    /** @return true for a silent push (one with no "gcm_alert" text to show) */
    public static boolean handlePush(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return false;
        }
        PushMessageListener listener = PushManager.getInstance(context).getMessageListener();
        if (listener == null) {
            listener = new PushMessageListener();
        }
        listener.onPushReceived(context.getApplicationContext(), extras);
        return !extras.containsKey("gcm_alert");
    }
}
