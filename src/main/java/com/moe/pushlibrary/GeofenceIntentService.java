/*
 * Runs on an IntentService worker thread and passes each geofence transition intent to the handler
 * from GeoManager. Any Throwable raised along the way is swallowed and logged only in debug
 * builds.
 */
package com.moe.pushlibrary;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.moe.pushlibrary.utils.DebugUtils;

public class GeofenceIntentService extends IntentService {

	private static final boolean DEBUG = DebugUtils.isDebug();

	public GeofenceIntentService() {
		super("geo-fence-transitions-service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			com.moengage.GeoManager.GeoHandler geofenceHandler = com.moengage.GeoManager.getInstance()
					.getHandler(getApplicationContext());
			// A null handler leaves nothing to route the intent to, so the intent is dropped.
			if (geofenceHandler == null)
				return;

			geofenceHandler.handleGeofenceIntent(getApplicationContext(), intent);
		} catch (Throwable ex) {
			if (DEBUG) {
				Log.e(PushHelper.TAG, "Class definition not found");
			}
		}

	}
}
