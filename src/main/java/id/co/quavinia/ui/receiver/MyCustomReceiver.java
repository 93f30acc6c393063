/*
 * Logs each extra of the incoming broadcast, then hands the same context and intent to the Google
 * Analytics CampaignTrackingReceiver so it can record the install campaign.
 */
package id.co.quavinia.ui.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import id.co.quavinia.util.AppLogger;

@SuppressLint("DefaultLocale")
public class MyCustomReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.log("MyCustomReceiver","TRACKING INSTALL");
        // Any exception while logging, such as a broadcast with no extras, is caught so the
        // handoff below still runs.
        try {
            Bundle extras = intent.getExtras();
            String info = "";
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                info = String.format("%s %s (%s)", key, value.toString(), value.getClass().getName());
                AppLogger.log("MyCustomReceiver",info);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        new com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(context, intent);
        AppLogger.log("MyCustomReceiver","TRACKING INSTALL---"+intent);
    }
}
