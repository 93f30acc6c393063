// Stand-in for the MoEngage SDK's helpers (com.moe.pushlibrary.utils.HelperUtils): event JSON, intent logging.
package com.moe.pushlibrary.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.moe.pushlibrary.SdkConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class HelperUtils {

    public static void logIntentExtras(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Log.d(SdkConfig.LOG_TAG, "Intent extra: " + key + " = " + extras.get(key));
        }
    }

    /** {"e": name, "a": attributes, "t": time in ms} as text. */
    public static String buildEventJson(String eventName, JSONObject attributes) {
        JSONObject json = new JSONObject();
        try {
            json.put("e", eventName);
            json.put("a", attributes == null ? new JSONObject() : attributes);
            json.put("t", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(SdkConfig.LOG_TAG, "HelperUtils:buildEventJson", e);
        }
        return json.toString();
    }
}
