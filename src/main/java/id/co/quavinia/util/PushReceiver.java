/*
 * Handles device registration for push messages and the pushes that arrive. trackShow checks
 * Google Play Services and reads the stored registration id through getGcmId. If no valid id is
 * stored, it starts registerInBackground, which fetches a token and sends it with
 * registerToServer; the id and app version are saved only when the server replies with success.
 * onPushReceived drops pushes whose locale does not match the user's, routes MoEngage pushes to
 * handleMoengage and routes others by msgtype to the comment, article and article-list handlers.
 * Those handlers either start NotificationService or store the push through forwardToInfoHandler,
 * and the static settings, gcmId and registering fields are shared by all these paths, including
 * the background task.
 */
package id.co.quavinia.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.data.NotificationRepository;
import id.co.quavinia.service.NotificationService;
import id.co.quavinia.ui.receiver.MoEngagePushReceiver;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import technology.mainspring.babenews.R;

@SuppressLint("NewApi")
public class PushReceiver extends MoEngagePushReceiver {

    /**
     * Fetched again from Managers before each use, so each path works with the current preferences
     * object.
     */
    private static AppSettings settings;
    /**
     * Written by trackShow and by the background task. The server reply handler reads this field,
     * not the value that was sent.
     */
    private static String gcmId = "";
    /**
     * Stays true from the start of registerInBackground until the token fetch returns, so
     * trackShow does not start a second registration in the meantime.
     */
    private static boolean registering = false;

    public static void trackShow(Context context) {
        AppLogger.log("JNotification", "Init");

        int mGcmStat = getPlayServicesStatus(context);

        AppLogger.log("JNotification", "GOOGLEPLAY_SERVICE_STAT: " + Integer.toString(mGcmStat));

        // Check device for Play Services APK.
        if (mGcmStat == ConnectionResult.SUCCESS) {
            // Empty when no id is stored or when the app version has changed, and an empty id
            // triggers a new registration below.
            gcmId = getGcmId(context);

            AppLogger.log("JNotification", "mGcmID: " + gcmId);

            if (gcmId.isEmpty() && !registering) {
                registerInBackground(context);
            }
        } else {
            AppLogger.log("JNotification", "mGcmStat: " + Integer.toString(mGcmStat));
        }
    }

    private static int getPlayServicesStatus(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    // Returns the stored registration id, or empty if missing or saved for another app version.
    private static String getGcmId(Context context) {
        String registrationId = "";

        settings = Managers.getPrefManager();
        registrationId = settings.getGcmId();

        AppLogger.log("JNotification", "gcmID: " + registrationId);

        if (registrationId != null) {
            if (registrationId.isEmpty()) {
                AppLogger.log("JNotification", "Registration not found.");

                return "";
            }

            // For example, an id saved under version code 41 is discarded once the app reports 42,
            // so the device registers again after an update.
            int oldVersion = settings.getGcmAppVersion();
            int currentVersion = getAppVersionCode(context);

            if (oldVersion != currentVersion) {
                AppLogger.log("JNotification", "App ver changed from " + oldVersion + " to " + currentVersion);

                return "";
            }

        } else {
            AppLogger.log("JNotification", "gcmID: null");

            return "";
        }

        return registrationId;
    }

    private static int getAppVersionCode(Context context) {
        // Stays Integer.MIN_VALUE if the package lookup fails.
        int appVersionCode = Integer.MIN_VALUE;

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return appVersionCode;
    }

    private static void registerInBackground(final Context context) {
        AppLogger.log("JNotification", "registerInBackground: start");

        registering = true;

        // The task receives the context as its first parameter; the two null arguments are extra
        // varargs that it does not read.
        new AsyncTask<Context, Void, Void>() {

            @Override
            protected Void doInBackground(Context... ctxts) {
                AppLogger.log("JNotification", "AsyncTask-doInBackground: start");

                gcmId = fetchToken(ctxts[0]);

                AppLogger.log("JNotification", "Device registered, registration ID: " + gcmId);
                // Cleared before the server call, so a new registration can start while this one's
                // reply is still pending.
                registering = false;

                settings = Managers.getPrefManager();

                // The server is contacted only when the fetched token differs from the stored id.
                // A token equal to the stored id, including an empty token when nothing is stored,
                // skips the call.
                boolean isGcmIdExist = settings.getGcmId().equals(gcmId);

                if (!isGcmIdExist) {
                    registerToServer(ctxts[0], gcmId);
                }

                AppLogger.log("JNotification", "AsyncTask-doInBackground: end");

                return null;
            }

        }.execute(context, null, null);

        AppLogger.log("JNotification", "registerInBackground: end");

    }

    // fetch token from google server
    private static String fetchToken(Context context) {
        String token;
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            // Requests a token scoped to the project id string resource with the GCM scope; any
            // exception yields an empty string.
            token = instanceID.getToken(context
                            .getString(R.string.google_api_project_id),
                    "GCM", null);
        } catch (Exception e) {
            AppLogger.log("JNotification", "Error :" + e.getMessage());
            return "";
        }
        return token;
    }

    // send registration gcmid to server. For push notif
    private static void registerToServer(final Context context, final String gcmId) {

        AppLogger.log("JNotification", "registerGCMToServer: " + settings.getGcmId());

        //-- declare jhttp request and its observer
        final HttpRequest httpReq =
                new HttpRequest(
                        1,
                        new HttpManagerObserver() {

                            @Override
                            public void onComplete(HttpRequest req, int tag, Response2 resp) {

                                try {

                                    AppLogger.log("JNotification", "OnComplete send log to server with gcm action, response: " + resp.getStatusCode());

                                    // Saves only when the HTTP status is 200 and the JSON body has
                                    // error 0. Anything else, failure callbacks included, leaves
                                    // the stored id empty or stale, so a later trackShow registers
                                    // again.
                                    if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {

                                        String result = new String(resp.getBody());

                                        AppLogger.log("JNotification", "OnComplete send log to server with gcm action, response string: " + result);

                                        JSONObject jobj = new JSONObject(result);

                                        if (jobj.getInt("error") == 0) {

                                            settings = Managers.getPrefManager();

                                            settings.setGcmId(PushReceiver.gcmId);
                                            settings.setGcmAppVersion(getAppVersionCode(context));
                                            // Marks that a fresh id has been stored.
                                            settings.setGcmNewIdFlag(true);

                                            AppLogger.log("JNotification", "saving GCM id: " + settings.getGcmId());
                                            AppLogger.log("JNotification", "saving GCM app ver: " + settings.getGcmAppVersion());
                                        }
                                    }

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onProgress(HttpRequest req, int tag, double bytes) {
                            }

                            @Override
                            public void onFailure(HttpRequest req, int tag) {
                            }
                        });

        // Sends the token and the user id from preferences as request parameters.
        Map<String, String> params = new HashMap<>();
        params.put("gcmid", gcmId);
        params.put("userId", String.valueOf(Managers.getPrefManager().getUserId()));

        //-- use jhttp service for send log with gcm action info to server
        BabeRequestFactory reqFactory = BabeRequestFactory.getInstance();

        // Sent with tag 0, using the request that registerGcmId builds from the parameters.
        reqFactory.sendRequestDefault(httpReq, 0, reqFactory.registerGcmId(context, params));
    }

    @Override
    public void onPushReceived(Context context, Bundle bundle) {
        // The parent receiver handles the bundle first, and the rest of this method still runs
        // after it.
        super.onPushReceived(context, bundle);

        AppLogger.log("JNotification", "onReceive start");

        int msgType;
        int pushType = -1;
        // Wraps the bundle in an Intent so that the handlers below can read it with
        // getStringExtra.
        Intent intent = new Intent();

        intent.putExtras(bundle);

        try {
            handleIntent(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Bundle extras = intent.getExtras();

            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                AppLogger.log("JNotification", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
            }

            if (extras.containsKey("locale")) {
                AppLogger.log("localetag", "localetagpush: " + extras.getString("locale") + "; user locale: " + LocalePrefs.getLocaleId(context));
            } else {
                AppLogger.log("localetag", "localetagpush doesnt exist ; user locale: " + LocalePrefs.getLocaleId(context));
            }

            // Pushes with no locale, or with a locale other than the user's, are dropped without
            // any notification.
            if (!extras.containsKey("locale") || !LocalePrefs.getLocaleId(context).equals(extras.getString("locale"))) {
                return;
            }

            // MoEngage pushes are handled only when they carry gcm_webUrl: as type 6 when an image
            // URL is present and as type 1 otherwise. They never reach the msgtype switch.
            if (extras.containsKey("push_from") && extras.getString("push_from").equalsIgnoreCase("moengage")) {

                if (extras.containsKey("gcm_webUrl")) {

                    handleMoengage(context, extras, extras.containsKey("gcm_image_url") ? 6 : 1);

                }

                return;
            }

            // msgtype must be present and numeric; otherwise parseInt throws and the catch below
            // ends the push without a notification.
            msgType = Integer.parseInt(intent.getStringExtra("msgtype"));

            if (intent.hasExtra("pushtype")) {
                // pushtype is optional and stays -1 when absent.
                pushType = Integer.parseInt(intent.getStringExtra("pushtype"));
                AppLogger.log("JNotification", "pushtype: " + pushType);
            }

            AppLogger.log("JNotification", "msgType: " + msgType);

            // Values other than 0, 1, 3, 4, 5 and 6 are ignored.
            switch (msgType) {
                case 3:
                    AppLogger.log("JNotification", "EArticleList");
                    handleArticleList(context, intent);
                    break;
                case 4:
                    AppLogger.log("JNotification", "EBreakingNews");
                    handleArticle(context, intent, 4, pushType);
                    break;
                case 5:
                    AppLogger.log("JNotification", "ENewFeature");
                    handleArticle(context, intent, 5, pushType);
                    break;
                case 6:
                    AppLogger.log("JNotification", "EPushPicture");
                    handleArticle(context, intent, 6, pushType);
                    break;
                case 0:
                    AppLogger.log("JNotification", "EReplyComment");
                    handleComment(context, intent);
                    break;
                case 1:
                    AppLogger.log("JNotification", "EArticleDetail");
                    handleArticle(context, intent, 1, pushType);
                    break;
            }

            AppLogger.log("JNotification", "pret");

        } catch (Exception e) {
            AppLogger.log("JNotification", "onReceive error to show notification");
            e.printStackTrace();
        }

        AppLogger.log("JNotification", "onReceive end");
    }

    private void handleIntent(Context context, Intent intent) {
    }

    /**
     * The only caller passes 1 or 6, so the breaking-news setting alone decides whether anything
     * is shown.
     */
    private void handleMoengage(Context context, Bundle extras, int pushMessageType) {

        if (!extras.isEmpty()) {

            settings = Managers.getPrefManager();

            if (settings.isNotifBreakingNews() || pushMessageType == 4) {

                AppLogger.log("JNotification", "handleMoengage");

                String url = extras.getString("gcm_webUrl");
                String title = extras.getString("gcm_title");
                String message = extras.getString("gcm_alert");
                String imgUrl = extras.getString("gcm_image_url");
                String stringId;

                if (url == null || url.equalsIgnoreCase("")) {
                    stringId = extras.getString("id");
                } else {
                    // The id is the last path segment of the web URL: "a/b/123" gives "123". Split
                    // drops a trailing empty piece, so "a/b/" gives "b".
                    String tokenStr = url.split("/")[url.split("/").length - 1];
                    stringId = tokenStr;
                }

                int pushType = -1;

                if (extras.containsKey("pushtype")) {
                    // pushtype arrives as a string, and a non-numeric value throws to the catch in
                    // onPushReceived.
                    pushType = Integer.parseInt(extras.getString("pushtype"));
                }

                Intent intent = new Intent(context, NotificationService.class);

                intent.putExtra("id", stringId);
                intent.putExtra("title", title);
                intent.putExtra("content", message);
                intent.putExtra("imgurl", imgUrl);
                // msgtype and pushtype are passed to the service as strings.
                intent.putExtra("msgtype", String.valueOf(pushMessageType));
                intent.putExtra("pushtype", String.valueOf(pushType));

                context.startService(intent);
            }
        }
    }

    /**
     * Comment replies are shown when comment notifications are on; otherwise the push is stored
     * instead.
     */
    private void handleComment(Context context, Intent intent) {
        settings = Managers.getPrefManager();

        if (!intent.getExtras().isEmpty()) {

            if (settings.isNotifComment()) {

                Intent service = new Intent(context, NotificationService.class);

                service.putExtra("id", intent.getExtras().getString("id"));
                service.putExtra("title", intent.getExtras().getString("title"));
                service.putExtra("comment_id", intent.getExtras().getString("comment_id"));
                service.putExtra("msgtype", String.valueOf(0));

                context.startService(service);

            } else {

                forwardToInfoHandler(context, 0, intent);
            }
        }
    }

    private void handleArticle(Context context, Intent intent, int msgType, int pushType) {
        if (!intent.getExtras().isEmpty()) {

            settings = Managers.getPrefManager();

            // Type 4 is shown even when breaking-news notifications are off. In that case other
            // types are stored, except type 5, which forwardToInfoHandler ignores.
            if (settings.isNotifBreakingNews() || msgType == 4) {

                Intent service = new Intent(context, NotificationService.class);

                service.putExtra("id", intent.getExtras().getString("id"));
                service.putExtra("title", intent.getExtras().getString("title"));
                service.putExtra("content", intent.getExtras().getString("content"));
                service.putExtra("imgurl", intent.getExtras().getString("imgurl"));
                service.putExtra("msgtype", String.valueOf(msgType));
                service.putExtra("pushtype", String.valueOf(pushType));

                context.startService(service);

            } else {
                forwardToInfoHandler(context, msgType, intent);
            }
        }
    }

    private void handleArticleList(Context context, Intent intent) {

        settings = Managers.getPrefManager();

        // Article-list pushes are dropped when breaking-news notifications are off, and they are
        // not stored.
        if (!intent.getExtras().isEmpty() && settings.isNotifBreakingNews()) {

            Intent service = new Intent(context, NotificationService.class);

            service.putExtra("catid", intent.getExtras().getString("catid"));
            service.putExtra("subcatid", intent.getExtras().getString("subcatid"));
            service.putExtra("title", intent.getExtras().getString("title"));
            service.putExtra("content", intent.getExtras().getString("content"));
            service.putExtra("msgtype", String.valueOf(3));

            context.startService(service);
        }
    }

    private void forwardToInfoHandler(Context context, int msgType, Intent intent) {
        // Stores only types 0, 1, 4 and 6. The repository is opened before each save and closed
        // after it.
        if (msgType == 1 || msgType == 4 || msgType == 0 || msgType == 6) {

            NotificationRepository mDB = new NotificationRepository(context);
            mDB.open();
            mDB.saveFromIntent(intent);
            mDB.close();
        }
    }

    public static void cancelNotifications(Context context) {
        // Removes every notification the app has posted.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancelAll();
    }
}
