// Stand-in for the MoEngage SDK's push entry (com.moe.pushlibrary.PushMessageHandler): hands each received push to
// the PushMessageListener registered with PushManager, on a worker thread.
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
        PushMessageListener registered = PushManager.getInstance(context).getMessageListener();
        final PushMessageListener listener = registered == null ? new PushMessageListener() : registered;
        final Context app = context.getApplicationContext();
        // Off the main thread, as the SDK runs its hooks: an app hook may wait there for loads
        // whose results come back on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onPushReceived(app, extras);
            }
        }, "MoEPushHandler").start();
        return !extras.containsKey("gcm_alert");
    }
}
