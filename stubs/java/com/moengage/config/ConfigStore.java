// Stand-in for the MoEngage SDK's configuration store (com.moengage.config.ConfigStore): server-given
// switches (defaults: the server is unreachable), registration state, advertising id.
package com.moengage.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.moe.pushlibrary.models.GeoLocation;
import com.moengage.prefs.SdkPreferences;

public class ConfigStore {
    private static final ConfigStore instance = new ConfigStore();

    public static ConfigStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SdkPreferences.PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setDeviceRegistered(Context context, boolean registered) {
        SdkPreferences.getInstance().setDeviceAdded(context, registered);
    }

    /**
     * Fixed false in this stub, as are the location-sync and advertising-id opt-out switches
     * below; in the SDK these switches come from the configuration its server sends.
     */
    public boolean isGeofenceDisabled() {
        return false;
    }

    public boolean isLocationSyncDisabled() {
        return false;
    }

    public boolean isGaidOptedOut() {
        return false;
    }

    /** The last location the device knows, or null (no permission, no fix). */
    public GeoLocation getLastKnownLocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location == null ? null : new GeoLocation(location.getLatitude(), location.getLongitude());
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public String getStoredGaid(Context context) {
        return prefs(context).getString("gaid", "");
    }

    /** -1 while none is stored. */
    public int getStoredLimitAdTracking(Context context) {
        return prefs(context).getInt("gaid_lat", -1);
    }

    public void storeGaid(Context context, String gaid) {
        prefs(context).edit().putString("gaid", gaid).apply();
    }

    public void storeLimitAdTracking(Context context, int limitAdTracking) {
        prefs(context).edit().putInt("gaid_lat", limitAdTracking).apply();
    }
}
