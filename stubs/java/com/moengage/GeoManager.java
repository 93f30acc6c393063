// Stand-in for the MoEngage SDK's geofencing (com.moengage.GeoManager). Geofences need Play services' location API,
// which this device lacks: no handler is given, as the callers expect when geofencing is not set up.
package com.moengage;

import android.content.Context;
import android.content.Intent;

public class GeoManager {
    private static final GeoManager instance = new GeoManager();

    public interface GeoHandler {
        void handleGeofenceIntent(Context context, Intent intent);
    }

    public interface LocationHandler {
        void updateFences(Context context);
    }

    public static GeoManager getInstance() {
        return instance;
    }

    public GeoHandler getHandler(Context context) {
        return null;
    }

    public LocationHandler getLocationHandler(Context context) {
        return null;
    }
}
