// Stand-in for the MoEngage SDK's internal utils (com.moe.pushlibrary.internal.CommonUtils): registration state,
// install mark, push dialogs and the interaction payload.
package com.moe.pushlibrary.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.moe.pushlibrary.models.Event;
import com.moengage.prefs.SdkPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CommonUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SdkPreferences.PREF_NAME, Context.MODE_PRIVATE);
    }

    static void setRegistrationInProgress(Context context, boolean inProgress) {
        prefs(context).edit().putBoolean("registration_in_progress", inProgress).apply();
    }

    static boolean isRegistrationInProgress(Context context) {
        return prefs(context).getBoolean("registration_in_progress", false);
    }

    static void setRegistrationBackoff(Context context, int backoff) {
        prefs(context).edit().putInt("registration_backoff", backoff).apply();
    }

    static int getRegistrationBackoff(Context context) {
        return prefs(context).getInt("registration_backoff", 1);
    }

    static void markInstallTracked(Context context) {
        prefs(context).edit().putBoolean("install_tracked", true).apply();
    }

    static boolean isInstallTracked(Context context) {
        return prefs(context).getBoolean("install_tracked", false);
    }

    static void showCouponDialog(String title, String code, Activity activity) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(code)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    static void showAlertDialog(String message, Activity activity) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** {"viewsInfo": [event, ...]}; null when an event's details are not JSON. */
    static String buildInteractionPayload(ArrayList<Event> events) {
        try {
            JSONArray array = new JSONArray();
            for (Event event : events) {
                array.put(new JSONObject(event.details));
            }
            return new JSONObject().put("viewsInfo", array).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
