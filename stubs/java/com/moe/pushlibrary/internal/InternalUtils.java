// Stand-in for the MoEngage SDK's server calls (com.moe.pushlibrary.internal.InternalUtils). The MoEngage server is
// not rebuilt: every call answers as an unreachable server would (false / no in-app), so stored events stay queued.
package com.moe.pushlibrary.internal;

import android.content.Context;

import com.moe.pushlibrary.exceptions.PushException;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.GeoLocation;
import com.moe.pushlibrary.models.InAppMessage;

final class InternalUtils {

    static boolean postInteractionData(Context context, String requestData) throws PushException {
        return false;
    }

    static boolean sendRequest(Context context, String url, int method) {
        return false;
    }

    static boolean registerDevice(Context context) {
        return false;
    }

    static boolean syncLocation(Context context, GeoLocation location) {
        return false;
    }

    static InAppMessage getInAppForEvent(Context context, Event event) {
        return null;
    }
}
