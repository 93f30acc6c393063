/*
 * Sets up the app process once at start: shared managers, analytics and push services, an optional
 * locale override, and two alarm-driven services. A repeating alarm starts the tracker timer
 * service every minute. SessionLifecycleCallbacks counts activity transitions to tell foreground
 * from background. When the last visible activity stops, a one-shot alarm for the session timer
 * service is set five minutes out; a resume before then cancels it, and a resume after more than
 * five minutes away counts as a new session and reschedules the tracker alarm.
 */
package id.co.quavinia.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.apptimize.Apptimize;
import com.flurry.android.FlurryAgent;

import id.co.a.util.Logger;
import id.co.talrolor.core.edition.LanguagePrefs;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.DeepLinkHandler;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PushReceiver;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.service.MaingamesTrackerTimerService;
import id.co.quavinia.service.SessionTimerService;

import java.util.Locale;

import technology.mainspring.babenews.R;

public class BabeApplication extends Application {
    /**
     * Read by the lifecycle callbacks on each activity stop: while true, no session timer is armed
     * and the repeating tracker alarm is cancelled.
     */
    private boolean trackerPaused = false;

    @Override
    public void onCreate() {
        super.onCreate();

        if (AppUtils.isPreReleaseBuild(this)) {
            Logger.init();
        }

        AppUtils.initTablet(this.getApplicationContext());

        // Initialize the shared managers
        Managers.reinit(getApplicationContext());
        Managers.getSettingsManager().loadCategories();

        // Cleaning comment store
        CommentStore.getInstance(this.getApplicationContext()).purgeOldRecords();

        DeepLinkHandler.initFacebook(this);

        new FlurryAgent.Builder().build(getApplicationContext(), TrackerHub.getFlurryApiKey());
        AppLogger.setContext(this.getApplicationContext());

        Apptimize.setup(getApplicationContext(), getResources().getString(R.string.apptimize_app_key));
        com.moengage.push.PushManager.getInstance(getApplicationContext()).setMessageListener(new PushReceiver());

        if (AppUtils.isPreReleaseBuild(getApplicationContext())) {
            AppLogger.log("BabeApplication", "Screen res: " + AppUtils.getScreenWidth(getApplicationContext()) + "x" + AppUtils.getScreenHeight(getApplicationContext()));
            AppLogger.log("BabeApplication", "Screen density (ori): " + AppUtils.getDensityName(AppUtils.getDensityBucket(getApplicationContext())));
            AppLogger.log("BabeApplication", "Screen density (babe): " + AppUtils.getDensityName(AppUtils.getLayoutSize(getApplicationContext())));
            AppLogger.log("BabeApplication", "Screen density (current): " + AppUtils.getDensityQualifier(getApplicationContext()));
            AppLogger.log("BabeApplication", "Screen size: " + getResources().getString(R.string.babe_layout));
            AppLogger.log("BabeApplication", "Disk cache size: " + AppUtils.getMemoryCacheSize(getApplicationContext()));
            AppLogger.log("BabeApplication", "Memory cache size: " + AppUtils.getSmallMemoryCacheSize(getApplicationContext()));
        }

        // Run the tracker setup one second after startup
        final Context context = getApplicationContext();
        // The Handler is created on the main thread here, so it posts to the main looper; the
        // three TrackerHub calls run there about 1000 ms after startup rather than inside
        // onCreate.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TrackerHub.installExceptionHandler(context);
                TrackerHub.sendUncaughtException(context);
                TrackerHub.sendCrashReport(context);
            }
        }, 1000);

        //Call Settings Language Picker
        if (UserAgentHelper.region == AppUtils.Edition.KInternational || UserAgentHelper.region == AppUtils.Edition.KMalaysia) {
            // Only the International and Malaysia editions get a language override; other editions
            // keep the configuration they start with.
            setupLanguage(this);
        }

        registerActivityLifecycleCallbacks(new SessionLifecycleCallbacks());

        // Schedule the repeating tracker timer, every minute
        Intent service = new Intent(getApplicationContext(), MaingamesTrackerTimerService.class);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this
        // service intent and makes a fresh one; the lifecycle callbacks rebuild the same intent
        // and code to reschedule or cancel this alarm.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, service, PendingIntent.FLAG_CANCEL_CURRENT);
        // First fires at now + 60000 ms, then every 60000 ms; RTC_WAKEUP wakes the device for each
        // run.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, 60000L, alarmIntent);
    }

    /**
     * Stores a default language only when none is saved, chosen by edition: "en" for
     * International, "ms" for Malaysia, "in" otherwise. A saved choice is kept, and either way the
     * saved language is then applied through updateLocale.
     */
    private static void setupLanguage(Context ctx) {
        if (TextUtils.isEmpty(LanguagePrefs.getAppLanguage(ctx))) {
            if (UserAgentHelper.region == AppUtils.Edition.KInternational) {
                LanguagePrefs.setAppLanguage(ctx, "en");
            } else if (UserAgentHelper.region == AppUtils.Edition.KMalaysia) {
                // Malay is "ms" ("my" is Burmese, whose digits then went into request URLs).
                LanguagePrefs.setAppLanguage(ctx, "ms");
            } else {
                LanguagePrefs.setAppLanguage(ctx, "in");
            }
        }
        updateLocale(ctx, LanguagePrefs.getAppLanguage(ctx));
    }

    /**
     * Builds a Locale from the language code, writes it into the context's current Configuration,
     * then applies it with updateConfiguration using the current display metrics.
     */
    private static void updateLocale(Context context, String language) {
        AppLogger.log("BabeApplication", "Updating language - language before: " + context.getResources().getConfiguration().locale.getDisplayLanguage());
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Configuration configuration = context.getResources().getConfiguration();
        AppUtils.setConfigurationLocale(configuration, new Locale(language));
        context.getResources().updateConfiguration(configuration, displayMetrics);
        AppLogger.log("BabeApplication", "Updating language - language after: " + context.getResources().getConfiguration().locale.getDisplayLanguage());
    }

    /**
     * Only read in onActivityStopped, so a change takes effect at the next activity stop.
     */
    public void setTrackerPaused(boolean b) {
        trackerPaused = b;
    }

    /**
     * Counts activity transitions to detect when the application goes to the background and
     * comes back, starting or stopping the session timer accordingly.
     */
    private class SessionLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Foreground while resumes outnumber pauses. Example: A resumes (1,0), A pauses (1,1), B
         * resumes (2,1); 2 > 1, so foreground.
         */
        private int resumedCount = 0, pausedCount = 0;
        /**
         * Visible while starts outnumber stops; once stops catch up, no activity is visible.
         */
        private int startedCount = 0, stoppedCount = 0;
        /**
         * Epoch ms when the app last went to the background; 0 means no background time is
         * pending, so the timeout check is skipped.
         */
        private long backgroundSince = 0L;
        private final long sessionTimeout = 300000L;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
        @Override
        public void onActivityResumed(Activity activity) {
            ++ resumedCount;
            AppLogger.log("BabeApplication", "Application is in foreground: " + (resumedCount > pausedCount));

            if (resumedCount > pausedCount) {
                AppLogger.log("BabeApplication", "Stop any timer to handle session");
                AlarmManager alarms = (AlarmManager) BabeApplication.this.getSystemService(ALARM_SERVICE);
                Intent service = new Intent(BabeApplication.this.getApplicationContext(), SessionTimerService.class);

                // Same intent and request code as in onActivityStopped, so cancel removes the
                // pending session alarm; a resume within five minutes keeps the session timer from
                // firing.
                PendingIntent pendingIntent = PendingIntent.getService(BabeApplication.this.getApplicationContext(), 0, service, PendingIntent.FLAG_CANCEL_CURRENT);

                alarms.cancel(pendingIntent);

                // check background delta
                if (backgroundSince > 0 && System.currentTimeMillis() - backgroundSince > sessionTimeout) {
                    // reset background timestamp
                    backgroundSince = 0;

                    // Example: backgrounded at t=0 and resumed at t=301000; 301000 > 300000, so
                    // this counts as a new session. At t=299000 this block does not run.
                    final Context ctx = BabeApplication.this.getApplicationContext();
                    TrackerHub.sendActionLog(ctx);

                    // Count session
                    TrackerHub.logEvent2(ctx, TrackerHub.AnalyticsEvent.KActive, 0.0, null);

                    // Reset read count
                    Managers.getPrefManager().resetReadCount();

                    // Reschedule the repeating tracker timer
                    Intent service2 = new Intent(BabeApplication.this.getApplicationContext(), MaingamesTrackerTimerService.class);
                    AlarmManager alarms2 = (AlarmManager) BabeApplication.this.getSystemService(Context.ALARM_SERVICE);
                    // Same intent and request code as onCreate, so this replaces the repeating
                    // tracker alarm, restoring it if it was cancelled while tracking was paused.
                    PendingIntent alarmIntent = PendingIntent.getService(BabeApplication.this, 0, service2, PendingIntent.FLAG_CANCEL_CURRENT);
                    alarms2.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, 60000L, alarmIntent);
                }
            }
        }
        @Override
        public void onActivityPaused(Activity activity) {
            ++ pausedCount;
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityStarted(Activity activity) {
            ++ startedCount;
        }
        @Override
        public void onActivityStopped(Activity activity) {
            ++ stoppedCount;

            AppLogger.log("BabeApplication", "Application is visible: " + (startedCount > stoppedCount));

            // True when every started activity has stopped, e.g. 3 starts and 3 stops. Switching
            // activities keeps it false, because the next activity starts before the previous one
            // stops.
            if (startedCount <= stoppedCount) {
                if (!BabeApplication.this.trackerPaused) {
                    // The timestamp and the session alarm are both skipped while tracking is
                    // paused.
                    backgroundSince = System.currentTimeMillis();

                    AppLogger.log("BabeApplication", "Start timer to handle session");
                    AlarmManager alarmManager = (AlarmManager) BabeApplication.this.getSystemService(ALARM_SERVICE);
                    Intent service = new Intent(BabeApplication.this.getApplicationContext(), SessionTimerService.class);

                    PendingIntent pendingIntent = PendingIntent.getService(BabeApplication.this.getApplicationContext(), 0, service, PendingIntent.FLAG_CANCEL_CURRENT);
                    // One-shot alarm at now + 300000 ms; it fires only if no resume cancels it
                    // first.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sessionTimeout, pendingIntent); // 5mins
                }
            }

            // Stop the tracker timer while tracking is paused
            if (trackerPaused) {
                // Runs on every stop, visible or not. Flags 0 returns a matching PendingIntent if
                // one exists, and cancel removes alarms whose intent matches this service intent,
                // which is the repeating tracker alarm from onCreate.
                Intent service = new Intent(BabeApplication.this, MaingamesTrackerTimerService.class);
                AlarmManager alarmManager = (AlarmManager) BabeApplication.this.getSystemService(ALARM_SERVICE);
                alarmManager.cancel(PendingIntent.getService(BabeApplication.this, 0, service, 0));
            }
        }
    }
}
