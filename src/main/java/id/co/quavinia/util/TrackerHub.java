/*
 * Static fan-out from app events to the analytics libraries and to the app's own JSON event log.
 * The Google Analytics tracker and the LogTracker are built lazily, once each, and initAll creates
 * both and starts AppsFlyer at launch. startAll and stopAll are meant for each activity's start
 * and stop. Most library calls run inside try/catch blocks that only log the error. Crashes travel
 * in three steps: installExceptionHandler writes the trace to CRASH_FILE, sendUncaughtException
 * reports it to Google Analytics, and sendCrashReport posts it and deletes the file once the
 * server answers 200.
 */
package id.co.quavinia.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.moe.pushlibrary.MoEHelper;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.PostRequest;
import id.co.a.a.http.Response2;
import id.co.a.a.logging.JsonLogFormatter;
import id.co.a.a.logging.LogTracker;
import id.co.a.file.TimeBasedFileRotator;
import id.co.a.util.FileUtils;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.LocaleUrls;

/**
 * Hands each event on to the trackers the app holds: Google Analytics, Flurry, Facebook app
 * events, AppsFlyer, MoEngage, Firebase and the app's own JSON event log (LogTracker, uploaded to
 * the locale's log URL). One member per operation; callers use these names:
 * GA event logGaEvent / logGaEventWithLabel / logGaEventWithValue / logGaEventWithLabelValue,
 * GA screen sendScreenIfValid, own log logEvent2 (AnalyticsEvent), MoEngage trackMoEngage,
 * Flurry logFlurryEvent / logFlurryEventPairs / logFlurryEventWithParams, Facebook logFbEvent /
 * logFbEventWithBundle, AppsFlyer logAppsFlyerEvent / logAppsFlyerEventWithParams, activity
 * start/stop startAll / stopAll, log upload sendBabeLog / sendPendingBabeLog / sendActionLog,
 * crash reports installExceptionHandler / sendUncaughtException / sendCrashReport.
 */
public class TrackerHub {

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    private static final String GA_TRACKING_ID = "UA-00000000-1";
    private static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /** Own event log: file prefix, rotation size and the number of rotated files kept. */
    private static final String LOG_FILE = "babe_event_log";
    /**
     * 16 * 1024 = 16384.
     */
    private static final long LOG_MAX_SIZE = 16 * 1024;
    private static final int LOG_MAX_FILES = 10;
    private static final int LOG_APP_ID = 1;
    private static final String LOG_APP_NAME = "babe";

    /** Stack trace of the last uncaught exception, kept until the server takes it. */
    private static final String CRASH_FILE = "crash_report.txt";

    /**
     * Built once by getTracker from the application context and kept for the life of the process.
     */
    private static Tracker gaTracker;
    /**
     * Built lazily by getLogTracker; resetActionLogger drops it so that the next use rebuilds it.
     */
    private static LogTracker logTracker;
    /**
     * Holds the crash upload started by sendCrashReport; each call replaces it.
     */
    private static HttpRequest crashRequest;

    /**
     * Events of the app's own log; the event name is the constant without its K prefix.
     */
    public enum AnalyticsEvent {
        KClick, KNav, KShow, KRefresh, KShare, KFavorite, KPartialRead, KCompleteRead, KLoadMore,
        KLike, KDislike, KDefer, KDecline, KConfirm, KConf, KActive, KDeActive, KSort, KRateBaBe,
        KLogin, KLogout, KComment;

        public String getName() {
            // Example: KPartialRead loses its K and is lowercased to "partialread".
            return name().substring(1).toLowerCase();
        }
    }

    /**
     * Google Analytics event categories.
     */
    public enum GaAction {
        KGaArticleDetailAct, KGaCommentAct, KGaHomeAct, KGaSettingsAct, KGaNotificationAct,
        KGaNewsListAct, KGaSidebarAct, KGaWidgetAct, KGaRateBabeAct, KGaFirstCategoryAct,
        KGaAdvertisement, KGaTrendingAct, KGaSocialAct, KGaGoogleAct, KGaFacebookAct, KGaExtraAct,
        KGaCategoryAct, KGaVideoAct, KGaPreloadAct;

        public String getCategory() {
            // Example: KGaHomeAct becomes "HomeAct" and then "Home"; KGaAdvertisement has no Act
            // suffix and stays "Advertisement".
            String name = name().substring(3);
            return name.endsWith("Act") ? name.substring(0, name.length() - 3) : name;
        }
    }

    public static String getFlurryApiKey() {
        return FLURRY_API_KEY;
    }

    /**
     * Synchronized so that concurrent first calls still build only one tracker.
     */
    public static synchronized Tracker getTracker(Context context) {
        if (gaTracker == null) {
            gaTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(GA_TRACKING_ID);
        }
        return gaTracker;
    }

    /**
     * The own event log of the selected locale; it is built on first use with the locale's log URL.
     */
    private static synchronized LogTracker getLogTracker(Context context) {
        // The tracking URL, user id and locale id are read only at build time, so later changes
        // need resetActionLogger (or setUserId through logAction) to take effect.
        if (logTracker == null) {
            Context app = context.getApplicationContext();
            logTracker = new LogTracker(app, LOG_FILE, new JsonLogFormatter(), LOG_MAX_SIZE,
                    new TimeBasedFileRotator(app, LOG_MAX_FILES), LocaleUrls.getSelectedTrackingUrl(app),
                    LOG_APP_ID, LOG_APP_NAME, String.valueOf(Managers.getPrefManager().getUserId()),
                    LocalePrefs.getLocaleId(app));
        }
        return logTracker;
    }

    public static void initAll(Activity activity, boolean isPreloaded) {
        getTracker(activity);
        getLogTracker(activity);
        try {
            // A failure to start AppsFlyer is only logged and does not stop the launch.
            AppsFlyerLib.getInstance().startTracking((Application) activity.getApplicationContext(), APPSFLYER_DEV_KEY);
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "AppsFlyer: " + e.getMessage());
        }
        if (isPreloaded) {
            // The value is empty, so the Preload event goes out with no parameters.
            logAppsFlyerEvent(activity, "Preload", "");
        }
    }

    public static void startAll(Activity activity, String screen) {
        // Google Analytics and Flurry share one try block: an exception from the first skips the
        // Flurry session start.
        try {
            GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStart(activity);
            FlurryAgent.onStartSession(activity);
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "startAll: " + e.getMessage());
        }
        // The screen hit is sent after the try; an empty screen name sends nothing.
        sendScreenIfValid(activity, screen);
    }

    public static void stopAll(Activity activity) {
        try {
            GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStop(activity);
            FlurryAgent.onEndSession(activity);
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "stopAll: " + e.getMessage());
        }
    }

    /**
     * Empty screen names are not sent.
     */
    public static void sendScreenIfValid(Context context, String screen) {
        if (context == null || screen == null || screen.length() == 0) {
            return;
        }
        try {
            Tracker tracker = getTracker(context);
            tracker.setScreenName(screen);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "sendScreen: " + e.getMessage());
        }
    }

    public static void logGaEvent(Context context, GaAction category, String action) {
        // A null label and -1 stand for "absent" in logGaEventWithLabelValue.
        logGaEventWithLabelValue(context, category, action, null, -1);
    }

    public static void logGaEventWithLabel(Context context, GaAction category, String action, String label) {
        logGaEventWithLabelValue(context, category, action, label, -1);
    }

    public static void logGaEventWithValue(Context context, GaAction category, String action, long value) {
        logGaEventWithLabelValue(context, category, action, null, value);
    }

    /**
     * A null label or a negative value is left out of the hit.
     */
    public static void logGaEventWithLabelValue(Context context, GaAction category, String action, String label, long value) {
        if (context == null) {
            return;
        }
        try {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category.getCategory()).setAction(action);
            if (label != null) {
                builder.setLabel(label);
            }
            // A value of 0 is still sent; only negative values are left out.
            if (value >= 0) {
                builder.setValue(value);
            }
            getTracker(context).send(builder.build());
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "GA: " + e.getMessage());
        }
    }

    /**
     * Writes the event to the own log, which LogTracker uploads once rotated or force-sent. The log
     * is written only while the server's analytics switch is on.
     */
    public static void logEvent2(Context context, AnalyticsEvent event, double value, Map<String, String> params) {
        // The switch is read on every call, so turning it off stops new entries at once.
        if (context == null || !Managers.getPrefManager().isAnalyticsSwitch()) {
            return;
        }
        // This path has no try/catch, unlike the other trackers.
        getLogTracker(context).log(event.getName(), value, params);
    }

    public static void trackMoEngage(Context context, String event, String[] keys, String[] values) {
        if (context == null) {
            return;
        }
        try {
            JSONObject attributes = new JSONObject();
            // Pairs are taken up to the shorter array: three keys and two values give two
            // attributes, and a null array gives none.
            for (int i = 0; keys != null && values != null && i < keys.length && i < values.length; i++) {
                attributes.put(keys[i], values[i]);
            }
            MoEHelper.getInstance(context).trackEvent(event, attributes);
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "MoEngage: " + e.getMessage());
        }
    }

    public static void logFlurryEvent(String event) {
        logFlurryEventWithParams(event, null);
    }

    @SafeVarargs
    public static void logFlurryEventPairs(String event, Pair<String, String>... pairs) {
        Map<String, String> params = new HashMap<>();
        // With duplicate keys the later value wins; no pairs give an empty map, which is still
        // sent as parameters rather than null.
        for (Pair<String, String> pair : pairs) {
            params.put(pair.first, pair.second);
        }
        logFlurryEventWithParams(event, params);
    }

    public static void logFlurryEventWithParams(String event, Map<String, String> params) {
        try {
            // A null map logs the event with no parameters.
            if (params == null) {
                FlurryAgent.logEvent(event);
            } else {
                FlurryAgent.logEvent(event, params);
            }
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "Flurry: " + e.getMessage());
        }
    }

    public static void logFbEvent(Context context, String event) {
        logFbEventWithBundle(context, event, null);
    }

    public static void logFbEventWithBundle(Context context, String event, Bundle params) {
        if (context == null) {
            return;
        }
        try {
            AppEventsLogger.newLogger(context).logEvent(event, params);
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "Facebook: " + e.getMessage());
        }
    }

    /**
     * An empty value sends the event without parameters.
     */
    public static void logAppsFlyerEvent(Context context, String event, String value) {
        Map<String, Object> params = new HashMap<>();
        if (value != null && value.length() > 0) {
            // The single parameter is keyed by the event name itself: ("Share", "x") gives {Share:
            // x}.
            params.put(event, value);
        }
        logAppsFlyerEventWithParams(context, event, params);
    }

    public static void logAppsFlyerEventWithParams(Context context, String event, Map<String, Object> params) {
        if (context == null) {
            return;
        }
        try {
            AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), event, params);
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "AppsFlyer: " + e.getMessage());
        }
    }

    /**
     * Sets the signed-in user on the own log and the other trackers.
     */
    public static void logAction(Context context, String userId) {
        // The own log gets the user outside the try, so it is set even if a library call below
        // fails.
        getLogTracker(context).setUserId(userId);
        try {
            // "&uid" is Google Analytics' user-id field.
            getTracker(context).set("&uid", userId);
            FlurryAgent.setUserId(userId);
            AppEventsLogger.setUserID(userId);
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "logAction: " + e.getMessage());
        }
    }

    public static void logFirebaseEvent(Context context, String userId) {
        try {
            com.google.firebase.analytics.FirebaseAnalytics.getInstance(context).setUserId(userId);
        } catch (Exception e) {
            AppLogger.log("TrackerHub", "Firebase: " + e.getMessage());
        }
    }

    /**
     * Uploads the whole own log now, ending its session: the send type is one of LogTracker's
     * sendForced / sendNormal / sendOnRotation.
     */
    public static void sendBabeLog(Context context, byte sendType) {
        getLogTracker(context).forceSend(sendType, true);
    }

    /**
     * Uploads what is logged so far, keeping the session.
     */
    public static void sendPendingBabeLog(Context context, byte sendType) {
        getLogTracker(context).forceSend(sendType, false);
    }

    /**
     * Starts a new log session: its id is the time of this call.
     */
    public static void sendActionLog(Context context) {
        getLogTracker(context).markSendTime();
    }

    /**
     * Drops the own log's tracker, e.g. after an edition change, so that the next event builds it
     * with the new locale's log URL and user.
     */
    public static synchronized void resetActionLogger(Context context) {
        // The context is not used; being synchronized like getLogTracker, the reset cannot
        // interleave with a build.
        logTracker = null;
    }

    /**
     * Stores the stack trace of an uncaught exception before the previous handler ends the process.
     */
    public static void installExceptionHandler(Context context) {
        final Context app = context.getApplicationContext();
        // The handler in place at install time is kept and called after the trace is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                // The trace is written before handing over to the previous handler, so the file
                // already exists when that handler ends the process.
                FileUtils.write(app, CRASH_FILE, trace.toString(), false);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * Reports a stored crash to Google Analytics.
     */
    public static void sendUncaughtException(Context context) {
        String trace = FileUtils.read(context, CRASH_FILE);
        // The file is left in place here, so sendCrashReport can still post the same trace.
        if (trace.length() > 0) {
            try {
                getTracker(context).send(new HitBuilders.ExceptionBuilder().setDescription(trace).setFatal(true).build());
            } catch (Exception e) {
                AppLogger.log("TrackerHub", "GA exception: " + e.getMessage());
            }
        }
    }

    /**
     * Posts a stored crash to the server's crash log; it is deleted once the server took it.
     */
    public static void sendCrashReport(Context context) {
        final Context app = context.getApplicationContext();
        String trace = FileUtils.read(app, CRASH_FILE);
        // With no stored trace, no request is made.
        if (trace.length() == 0) {
            return;
        }
        Map<String, String> report = new HashMap<>();
        report.put("log", trace);
        report.put("user_id", String.valueOf(Managers.getPrefManager().getUserId()));
        PostRequest request = BabeRequestFactory.getInstance().submitCrashReport(app, report);
        // When the factory builds no request, nothing is sent and the file stays for a later call.
        if (request == null) {
            return;
        }
        crashRequest = new HttpRequest(1, new HttpManagerObserver() {
            @Override
            public void onProgress(HttpRequest manager, int transactionId, double percentage) {
            }

            @Override
            public void onFailure(HttpRequest manager, int transactionId) {
            }

            @Override
            public void onComplete(HttpRequest manager, int transactionId, Response2 response) {
                // Only a 200 answer deletes the trace; a failure or any other status keeps it for
                // the next call.
                if (response != null && response.getStatusCode() == 200) {
                    FileUtils.deleteFile(app, CRASH_FILE);
                }
            }
        });
        // The upload goes out under request id 0, which the observer above ignores.
        BabeRequestFactory.getInstance().sendRequestDefault(crashRequest, 0, request);
    }
}
