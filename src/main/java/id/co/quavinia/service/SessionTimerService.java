/*
 * Ends a session: it cancels the scheduled start of the pending-log sender, logs a deactivation
 * event, sends the tracking log using the same send-mode rules as MaingamesTrackerTimerService,
 * then stops itself.
 */
package id.co.quavinia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import id.co.a.a.logging.LogTracker;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.TrackerHub;

public class SessionTimerService extends Service {
	public SessionTimerService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		AppLogger.log("SessionTimerService", "SessionTimerService onStartCommand");
		Intent tmpI = new Intent(this, MaingamesTrackerTimerService.class);
		AlarmManager tmpM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancels an alarm only if its PendingIntent matches this one, with the same service
		// intent and request code 0; otherwise nothing is cancelled.
		tmpM.cancel(PendingIntent.getService(this, 0, tmpI, 0));
		TrackerHub.logEvent2(getApplicationContext(), TrackerHub.AnalyticsEvent.KDeActive, 0.0, null);
        AppSettings setting = Managers.getPrefManager();
        // Same choice as MaingamesTrackerTimerService, but calls sendBabeLog rather than
        // sendPendingBabeLog.
        if(setting.getOpenCounter() == 1)
        {
            TrackerHub.sendBabeLog(getApplicationContext(), LogTracker.sendForced);
        }
        else if(setting.getOpenCounter() == 2
                    && ((System.currentTimeMillis() - setting.getTrackerMGLastSession()) <
                            86400000L))
        {
            TrackerHub.sendBabeLog(getApplicationContext(), LogTracker.sendNormal);
        }
        else
        {
            TrackerHub.sendBabeLog(getApplicationContext(), LogTracker.sendOnRotation);
        }

        // Stops this service once the log call returns, so each start does its work once.
        stopService(new Intent(getApplicationContext(), SessionTimerService.class));

		return super.onStartCommand(intent, flags, startId);
	}

}
