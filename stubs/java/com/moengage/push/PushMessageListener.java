// Stand-in for the MoEngage SDK's push listener (com.moengage.push.PushMessageListener). An app subclasses it and
// registers it with PushManager; onPushReceived runs the hooks that the app overrides.
package com.moengage.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.moe.pushlibrary.PushHelper;
import com.moe.pushlibrary.activities.PushTracker;
import com.moe.pushlibrary.internal.InteractionDataStore;
import com.moengage.config.ConfigStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushMessageListener {

    public PushMessageListener() {
    }

    /**
     * A MoEngage push is stored in the inbox and shown when isNotificationRequired() wants it; any
     * other push goes to onNonMoEngageMessageReceived().
     */
    public void onPushReceived(Context context, Bundle extras) {
        if (!PushUtils.isFromMoEngage(extras)) {
            onNonMoEngageMessageReceived(context, extras);
            return;
        }
        InteractionDataStore.getInstance(context).addMessage(new JSONObject(toMap(extras)).toString(), context);
        PushHelper.getInstance(context).setTrackingEnabled(true);
        if (isNotificationRequired(context, extras)) {
            NotificationCompat.Builder builder = onCreateNotification(context, extras, ConfigStore.getInstance());
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(PushUtils.getNotificationId(extras), builder.build());
            onPostNotificationReceived(context, extras);
        } else {
            onNotificationNotRequired(context, extras);
        }
    }

    private static Map<String, Object> toMap(Bundle extras) {
        Map<String, Object> map = new HashMap<>();
        for (String key : extras.keySet()) {
            map.put(key, String.valueOf(extras.get(key)));
        }
        return map;
    }

    /** Title and text of the push; a tap opens PushTracker. */
    public NotificationCompat.Builder onCreateNotification(Context context, Bundle extras, ConfigStore config) {
        Intent intent = new Intent(context, PushTracker.class).putExtras(extras);
        PendingIntent contentIntent = PendingIntent.getActivity(context, PushUtils.getNotificationId(extras), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(extras.getString("gcm_title"))
                .setContentText(extras.getString("gcm_alert"))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
    }

    protected void onPostNotificationReceived(Context context, Bundle extras) {
    }

    public void onNonMoEngageMessageReceived(Context context, Bundle extras) {
    }

    public void onNotificationNotRequired(Context context, Bundle extras) {
    }

    /** A push with a text to show. */
    public boolean isNotificationRequired(Context context, Bundle extras) {
        return extras.containsKey("gcm_alert");
    }
}
