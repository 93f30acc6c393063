// Stand-in for the MoEngage SDK's device utils (com.moe.pushlibrary.internal.DeviceUtils): reads the advertising id.
package com.moe.pushlibrary.internal;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.moe.pushlibrary.SdkConfig;

final class DeviceUtils {

    /** Null when Play services cannot give the id (absent, or called on the main thread). */
    static AdInfoReader.AdInfo getAdvertisingInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AdInfoReader.AdInfo(info.getId(), info.isLimitAdTrackingEnabled() ? 1 : 0);
        } catch (Exception e) {
            Log.d(SdkConfig.LOG_TAG, "DeviceUtils: no advertising id: " + e);
            return null;
        }
    }
}
