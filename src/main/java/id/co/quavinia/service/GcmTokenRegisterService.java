/*
 * Makes sure a push token is fetched and reported to the app's server for the current app version.
 * onHandleIntent checks Google Play services, then loadGcmId decides from stored preferences
 * whether a usable token exists. If not, registerInBackground fetches a token from InstanceID on
 * an AsyncTask and passes it to registerGcmToServer when it differs from the stored one. The token
 * and app version are stored only after the server answers 200 with error 0, so until then later
 * starts try again.
 */
package id.co.quavinia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class GcmTokenRegisterService extends IntentService {
    /**
     * Stops a second fetch from starting while one is running; the background task clears it
     * whether or not the fetch succeeded.
     */
    private boolean registering = false;
    /**
     * Holds the stored token, or the freshly fetched one once the background task sets it; the
     * server callback saves this field.
     */
    private String gcmId = "";
    private AppSettings settings;

    public GcmTokenRegisterService() {
        super(GcmTokenRegisterService.class.getSimpleName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        AppLogger.log("GcmTokenRegisterService", "Init");

        int GOOGLE_PLAY_SERVICE_STAT = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        AppLogger.log("GcmTokenRegisterService", "GOOGLE_PLAY_SERVICE_STAT: " + Integer.toString(GOOGLE_PLAY_SERVICE_STAT));
        // Without Play services available nothing is fetched or sent.
        if (GOOGLE_PLAY_SERVICE_STAT == ConnectionResult.SUCCESS) {
            gcmId = loadGcmId();

            AppLogger.log("GcmTokenRegisterService", "mGcmID: " + gcmId);
            if (gcmId.isEmpty() && !registering) {
                registerInBackground();
            }
        }
    }

    private String loadGcmId() {
        settings = Managers.getPrefManager();
        String registrationId = settings.getGcmId();
        AppLogger.log("GcmTokenRegisterService", "gcmID: " + registrationId);
        // Returns empty, meaning register again, when no token is stored or when it was stored
        // under another version code; for example stored version 41 and current 42 discards the
        // saved token.
        if (registrationId != null) {
            if (registrationId.isEmpty()) {
                AppLogger.log("GcmTokenRegisterService", "Registration not found.");
                return "";
            }

            // Check if app was updated; if so, the stored registration ID is discarded.
            int registeredVersion = settings.getGcmAppVersion();
            int currentVersion = AppUtils.getVersionCode(this);

            if (registeredVersion != currentVersion) {
                AppLogger.log("GcmTokenRegisterService", "App ver changed from " + registeredVersion
                        + " to " + currentVersion);
                return "";
            }
        } else {
            AppLogger.log("GcmTokenRegisterService", "gcmID: null");
            return "";
        }
        return registrationId;
    }

    private void registerInBackground() {
        AppLogger.log("GcmTokenRegisterService", "registerInBackground: start");

        // Set before the task is queued so a later onHandleIntent on this instance skips
        // registering while the task runs.
        registering = true;
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                AppLogger.log("GcmTokenRegisterService", "AsyncTask-doInBackground: start");
                try {
                    InstanceID instanceID = InstanceID.getInstance(GcmTokenRegisterService.this);
                    // Requests a token for the project id from resources with the GCM scope; if
                    // this throws, gcmId keeps its earlier value, which is empty on this path.
                    gcmId = instanceID.getToken(getString(R.string.google_api_project_id),
                            "GCM", null);
                } catch (Exception ex) {
                    AppLogger.log("GcmTokenRegisterService", "Error :" + ex.getMessage());
                }
                AppLogger.log("GcmTokenRegisterService", "Device registered, registration ID: " + gcmId);
                registering = false;
                settings = Managers.getPrefManager();
                // Only a token that differs from the stored one is sent; params[0] is the service
                // itself, passed to execute below.
                if (!settings.getGcmId().equals(gcmId)) {
                    registerGcmToServer((Context) params[0], gcmId);
                }
                AppLogger.log("GcmTokenRegisterService", "AsyncTask-doInBackground: end");
                return null;
            }
        }.execute(this, null, null);

        AppLogger.log("GcmTokenRegisterService", "registerInBackground: end");
    }

    private void registerGcmToServer(final Context context, final String gcmID) {
        // Logs the token still stored, not the new one being sent.
        AppLogger.log("GcmTokenRegisterService", "registerGCMToServer: " + settings.getGcmId());

        // Progress and failure are ignored, so on failure nothing is saved and a later start
        // registers again.
        HttpRequest request = new HttpRequest(1, new HttpManagerObserver() {
            @Override
            public void onProgress(HttpRequest request, int requestId, double progress) {
            }

            @Override
            public void onComplete(HttpRequest request, int requestId,
                                   Response2 response) {
                try {
                    AppLogger.log("GcmTokenRegisterService", "OnComplete send log to server with gcm action, response: " + response.getStatusCode());

                    // Only a 200 reply whose JSON has error 0 counts as success; any other status,
                    // error value or unreadable body saves nothing.
                    if (response.getStatusCode() == 200) {
                        String result = new String(response.getBody());
                        AppLogger.log("GcmTokenRegisterService", "OnComplete send log to server with gcm action, response string: "  + result);
                        JSONObject jsRes = new JSONObject(result);
                        if (jsRes.getInt("error") == 0) {
                            AppSettings pref = Managers.getPrefManager();
                            // Saves the token just fetched together with the current version code
                            // that loadGcmId later compares against, and marks the id as new.
                            pref.setGcmId(gcmId);
                            pref.setGcmAppVersion(AppUtils.getVersionCode(context));
                            pref.setGcmNewIdFlag(true);
                            AppLogger.log("GcmTokenRegisterService", "saving GCM id: " + pref.getGcmId());
                            AppLogger.log("GcmTokenRegisterService", "saving GCM app ver: " + pref.getGcmAppVersion());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpRequest request, int requestId) {
            }
        });

        Map<String, String> params = new HashMap<String, String>();
        params.put("gcmid", gcmID);
        // The token goes out with the user id from preferences; BabeRequestFactory.registerGcmId
        // builds the request from these params.
        params.put("userId", String.valueOf(Managers.getPrefManager().getUserId()));

        BabeRequestFactory requestFactory = BabeRequestFactory.getInstance();
        requestFactory.sendRequestDefault(request, 0, requestFactory.registerGcmId(context, params));
    }
}
