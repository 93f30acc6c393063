// Stand-in for the MoEngage SDK's push utils (com.moengage.push.PushUtils).
package com.moengage.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public final class PushUtils {

    public static boolean isFromMoEngage(Bundle extras) {
        return extras != null && "moengage".equals(extras.getString("push_from"));
    }

    /** One notification per campaign: the id follows from the campaign id. */
    public static int getNotificationId(Bundle extras) {
        String campaignId = extras.getString("gcm_campaign_id");
        return campaignId == null ? 0 : campaignId.hashCode();
    }

    public static void dismissNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }
}
