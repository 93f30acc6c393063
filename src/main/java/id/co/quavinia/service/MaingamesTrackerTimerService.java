/*
 * Sends the pending tracking logs each time it is started, picking the send mode from the app's
 * open counter and last session time.
 */
package id.co.quavinia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import id.co.a.a.logging.LogTracker;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.TrackerHub;

public class MaingamesTrackerTimerService extends Service {
	public MaingamesTrackerTimerService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		AppLogger.log("MaingamesTrackerTimerService", "MaingamesTrackerTimerService onStartCommand");
        AppSettings setting = Managers.getPrefManager();
        // Counter 1 forces sending; counter 2 with the last session under 86400000 ms (24 hours)
        // ago sends normally; anything else sends on rotation, so counter 2 with a last session 30
        // hours ago takes the rotation branch.
        if(setting.getOpenCounter() == 1)
        {
            TrackerHub.sendPendingBabeLog(getApplicationContext(), LogTracker.sendForced);
        }
        else if(setting.getOpenCounter() == 2
                && ((System.currentTimeMillis() - setting.getTrackerMGLastSession()) <
                86400000L))
        {
            TrackerHub.sendPendingBabeLog(getApplicationContext(), LogTracker.sendNormal);
        }
        else
        {
            TrackerHub.sendPendingBabeLog(getApplicationContext(), LogTracker.sendOnRotation);
        }

		return super.onStartCommand(intent, flags, startId);
	}
}
