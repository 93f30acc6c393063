/*
 * Signs a user in with a Google account through GoogleApiClient and the Plus API, then registers
 * that profile with the app's own login endpoint and reports the outcome to a GoogleLoginListener.
 * start stores the activity and listener and connects the client; onConnected reads the current
 * Person and sends it through loginToBabeWithProfile, while onConnectionFailed either launches a
 * resolution or shows an error dialog. A second path begins from a picked account: it fetches an
 * OAuth token on an AsyncTask, downloads the userinfo JSON and sends it through loginToBabe. Both
 * paths fill the shared userData object and end in fail, cancel or succeed, each of which
 * disconnects the client and sets loginType and status before notifying the listener.
 */
package id.co.quavinia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import id.co.talrolor.core.edition.LocalePrefs;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.loader.BabeRequestFactory;
import technology.mainspring.babenews.R;

public class GoogleAccountManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    public interface GoogleLoginListener {

        void showProgress();

        void hideProgress();

        void onCancelled(LoginData loginData);

        void onFailure(LoginData loginData);

        /**
         * isLogout receives the success flag that CategoryPreferenceLoader hands to succeed, not a
         * separate logout signal.
         */
        void onSuccess(LoginData loginData, boolean isLogout);

    }

    /**
     * Static, so every instance shares one activity: start on any instance replaces it, and reset
     * clears it for all of them.
     */
    private static Activity activity;

    private GoogleLoginListener listener;

    /**
     * Stops fetchTokenInBackground from starting a second AsyncTask while one is running; the
     * background thread clears it once the token and profile steps finish.
     */
    private boolean tokenInProgress = false;

    private AppSettings user;

    /**
     * One object is reused across attempts, so fields set by an earlier attempt stay until a later
     * step overwrites them.
     */
    private final LoginData userData = new LoginData();

    private boolean loginInProgress = false;
    private String token;
    private Account account = null;
    private GoogleApiClient apiClient = null;
    /**
     * isResolving is true while a resolution activity is open. shouldResolve is set by doLogin so
     * that a connection failure after connect tries to resolve instead of failing at once.
     */
    private boolean isResolving = false;
    private boolean shouldResolve = false;

    /**
     * Dropping the listener means later client or HTTP callbacks cannot reach the caller.
     * userData, apiClient and token are kept.
     */
    private void clearData() {
        AppLogger.log("JGoogleAccMan", "clearData()");
        AppLogger.log("JGoogleAccMan", "clearData() - mLoginOnProgress = false");
        this.loginInProgress = false;
        this.account = null;
        this.listener = null;
    }

    public void start(Activity activity, GoogleLoginListener googleLoginListener) {
        this.listener =  googleLoginListener;
        this.activity =  activity;
        doLogin();
    }

    private void doLogin() {
        // Returns without any listener callback when the activity is gone, so the caller hears
        // nothing.
        if (!PopupHelper.isActivityAlive(this.activity)) {
            return;
        }
        AppLogger.log("JGoogleAccMan", "doLoginNew");
        this.user = Managers.getPrefManager();
        // The client is built once and reused, with this object registered for both connection
        // callbacks; a later doLogin just reconnects the same client.
        if (this.apiClient == null) {
            this.apiClient = new GoogleApiClient.Builder(this.activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API)
                    .addScope(new Scope("profile")).build();
        }
        // Progress is hidden while connecting, because the connect may open an account chooser or
        // resolution screen; onConnected shows it again.
        if (this.listener != null) {
            this.listener.hideProgress();
        }
        this.shouldResolve = true;
        this.apiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (!PopupHelper.isActivityAlive(this.activity)) {
            return;
        }
        AppLogger.log("JGoogleAccMan", "mGoogleApiClient addConnectionCallbacks.onConnected");
        if (this.listener != null) {
            this.listener.showProgress();
        }
        String userName = "";
        // A null person means no signed-in profile came back, which is reported as a cancellation
        // message through fail.
        Person person = Plus.PeopleApi.getCurrentPerson(this.apiClient);
        if (Plus.PeopleApi.getCurrentPerson(this.apiClient) == null) {
            fail(this.activity.getResources().getString(R.string.txt_gp_err_cancelled));
            return;
        }
        // The name falls back in order: display name, nickname, then given plus family name. For
        // example, with only given "Ana" and family "Lee" it becomes "Ana Lee"; with none of these
        // it stays empty.
        if (person.hasDisplayName()) {
            userName = person.getDisplayName();
        } else if (person.hasNickname()) {
            userName = person.getNickname();
        } else if (person.getName().hasGivenName()) {
            userName = person.getName().getGivenName();
            if (person.getName().hasFamilyName()) {
                userName = userName + " " + person.getName().getFamilyName();
            }
        } else if (person.getName().hasFamilyName()) {
            userName = person.getName().getFamilyName();
        }
        // Gender code 0 maps to MALE, 2 to OTHER, and every other value, including 1, to FEMALE.
        String gender = person.getGender() == 2 ? "OTHER" : person.getGender() == 0 ? "MALE" : "FEMALE";
        // The known bounds replace the "Undefined-Undefined" default
        String ageRange = "Undefined-Undefined";
        if (person.getAgeRange() != null) {
            // A missing bound becomes the literal word: a range with min 18 and no max gives
            // "18-Max", and one with only max 20 gives "Min-20".
            ageRange = (person.getAgeRange().hasMin() ? Integer.valueOf(person.getAgeRange().getMin()) : "Min") + "-";
            ageRange = ageRange + (person.getAgeRange().hasMax() ? Integer.valueOf(person.getAgeRange().getMax()) : "Max");
        }
        String gpId = person.getId();
        // An image without a URL sends an empty avatar instead of null.
        String avatar = person.getImage().hasUrl() ? person.getImage().getUrl() : "";
        String birthday = person.getBirthday();
        // Account name comes from the connected client and becomes gp_email in the login request.
        String accountName = Plus.AccountApi.getAccountName(this.apiClient);
        loginToBabeWithProfile(accountName, gpId, userName, avatar, gender, ageRange, birthday);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLogger.log("JGoogleAccMan", "mGoogleApiClient addConnectionCallbacks.onConnectionSuspended: " + cause);
        // A suspended connection is treated as a failure, not retried.
        fail("Google Plus suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!PopupHelper.isActivityAlive(this.activity)) {
            return;
        }
        String str = "JGoogleAccMan";
        AppLogger.log(str, "mGoogleApiClient addOnConnectionFailedListener.onConnectionFailed: " + result);
        AppLogger.log(str, "mGoogleApiClient addOnConnectionFailedListener.onConnectionFailed: mIsResolving " + this.isResolving);
        AppLogger.log(str, "mGoogleApiClient addOnConnectionFailedListener.onConnectionFailed: mShouldResolve " + this.shouldResolve);
        // A resolution is tried only once per doLogin: when a resolution is already open or
        // shouldResolve is false, the failure goes straight to fail.
        if (!this.isResolving && this.shouldResolve) {
            if (!result.hasResolution()) {
                AppLogger.log(str, "mGoogleApiClient addOnConnectionFailedListener.onConnectionFailed: ERROR " + result.getErrorCode() + " " + result.toString());
                // When there is no resolution, the platform error dialog is shown, and dismissing
                // it ends the login through cancel.
                GoogleApiAvailability.getInstance().getErrorDialog(this.activity, result.getErrorCode(), 1003, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        GoogleAccountManager.this.cancel();
                    }
                }).show();
            } else {
                try {
                    // isResolving is set only after the resolution activity starts. Its result
                    // code is expected to come back through onResolutionResult.
                    result.startResolutionForResult(this.activity, 1002);
                    this.isResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    AppLogger.log(str, "Could not resolve ConnectionResult:\n" + e.getMessage());
                    this.isResolving = false;
                    // If the resolution intent cannot be sent, the client reconnects, which can
                    // bring a fresh failure back into this method.
                    this.apiClient.connect();
                }
            }
        } else {
            // The listener is notified with the numeric error code followed by the
            // ConnectionResult text.
            fail(result.getErrorCode() + ": " + result.toString());
            AppLogger.log(str, "mGoogleApiClient addOnConnectionFailedListener.onConnectionFailed: SIGNED OUT?");
        }
        AppLogger.log(str, "mGoogleApiClient addOnConnectionFailedListener.onConnectionFailed: END");
    }

    // resultCode -1 is Activity.RESULT_OK
    public void onResolutionResult(int resultCode) {
        // Clearing isResolving first lets a later failure start a new resolution.
        this.isResolving = false;
        if (resultCode == -1) {
            // An existing client is only reconnected; doLogin rebuilds everything only when no
            // client exists.
            if (this.apiClient != null) {
                AppLogger.log("JGoogleAccMan", "reconnect");
                this.apiClient.connect();
                return;
            }
            doLogin();
            return;
        }
        // Any result other than OK, including a back press out of the resolution screen, counts as
        // a cancellation.
        cancel();
    }

    /**
     * Runs on the AsyncTask thread. Status 200 passes the body and the picked account's name to
     * loginToBabe, while every other status, and any exception, reports the token-expired message.
     * A null response reports nothing at all.
     */
    private void fetchProfile(String token) {
        if (!PopupHelper.isActivityAlive(this.activity)) {
            return;
        }
        String str = "JGoogleAccMan";
        AppLogger.log(str, "getDisplayName()");
        // The access token travels as a query parameter, not as a header.
        String url = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + token;
        try {
            Response2 aResponse = BabeRequestFactory.getInstance().fetchUrl(url);
            if (aResponse != null) {
                int statusCode = aResponse.getStatusCode();
                if (statusCode == 200) {
                    String body = new String(aResponse.getBody());
                    AppLogger.log(str, "profile result: " + body);
                    loginToBabe(this.account.name, body);
                } else if (statusCode == 401) {
                    AppLogger.log(str, "profile result: FAIL - 401");
                    fail(this.activity.getResources().getString(R.string.txt_gp_err_token_expired));
                } else {
                    AppLogger.log(str, "profile result: FAIL - " + statusCode);
                    fail(this.activity.getResources().getString(R.string.txt_gp_err_token_expired));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("JGoogleAccMan", "profile result: FAIL - " + e.getMessage());
            fail(this.activity.getResources().getString(R.string.txt_gp_err_token_expired));
        }
    }

    /**
     * Blocking call, so it runs only from the background task. It returns null on every failure;
     * the listener is notified only for GoogleAuthException and IOException.
     */
    private String fetchToken(Account acc) {
        if (!PopupHelper.isActivityAlive(this.activity)) {
            return null;
        }
        String str2 = "JGoogleAccMan";
        AppLogger.log(str2, "getToken()");
        try {
            return GoogleAuthUtil.getToken(this.activity, acc.name, "oauth2:https://www.googleapis.com/auth/plus.login");
        } catch (UserRecoverableAuthException perme) {
            perme.printStackTrace();
            AppLogger.log(str2, "getToken err: " + perme.getMessage());
            // A recoverable error opens the consent screen under request code 1001 and returns
            // null, so this background run stops. handleRecoverResult then starts a new token
            // fetch.
            this.activity.startActivityForResult(perme.getIntent(), 1001);
        } catch (GoogleAuthException | IOException err) {
            err.printStackTrace();
            AppLogger.log(str2, "getToken err: " + err.getMessage());
            fail(this.activity.getResources().getString(R.string.txt_gp_err_fetch_token_fail));
        }
        AppLogger.log(str2, "getToken() FAIL");
        return null;
    }

    private void fetchTokenInBackground(Account acc) {
        AppLogger.log("JGoogleAccMan", "getTokenInBackground()");
        // Progress is shown before the guard below, so it appears even when no task is started.
        if (this.listener != null) {
            this.listener.showProgress();
        }
        // The guard checks the account field, not the acc argument, so callers must set account
        // first, as handlePickAccountResult does.
        if (this.account == null || this.tokenInProgress) {
            return;
        }
        this.tokenInProgress = true;
        // doInBackground runs off the main thread, and fetchToken, fetchProfile and any fail they
        // call run there too.
        new AsyncTask<Account, Void, Void>() {
            @Override
            protected Void doInBackground(Account... params) {
                Account account = params[0];
                String str = "JGoogleAccMan";
                AppLogger.log(str, "getTokenInBackground");
                GoogleAccountManager.this.token = GoogleAccountManager.this.fetchToken(account);
                // The token is copied into userData even when it is null.
                GoogleAccountManager.this.userData.gpToken = GoogleAccountManager.this.token;
                AppLogger.log(str, "mToken: " + (GoogleAccountManager.this.token != null ? "<hidden>" : "null"));
                if (GoogleAccountManager.this.token != null) {
                    GoogleAccountManager.this.fetchProfile(GoogleAccountManager.this.token);
                }
                // The flag is cleared only after fetchProfile returns. That covers just the
                // queueing of the login request, since sendLongRequest reports back through its
                // observer.
                GoogleAccountManager.this.tokenInProgress = false;
                return null;
            }
        }.execute(new Account[]{acc});
    }

    /**
     * Acts only while loginInProgress is set. An OK result refetches the token for the stored
     * account, and anything else fails with an empty message.
     */
    public void handleRecoverResult(int resultCode) {
        String str = "JGoogleAccMan";
        AppLogger.log(str, "handlerCodeRecoverResult()");
        if (!this.loginInProgress) {
            return;
        }
        AppLogger.log(str, "mLoginOnProgress");
        if (resultCode == -1) {
            AppLogger.log(str, "RESULT_OK");
            fetchTokenInBackground(this.account);
        } else {
            fail("");
        }
    }

    /**
     * Only an OK result is used. The account is rebuilt from the chooser's name and type extras,
     * stored, and then used to fetch a token.
     */
    public void handlePickAccountResult(Intent data, int resultCode) {
        String str = "JGoogleAccMan";
        AppLogger.log(str, "pickAccountResultHandler()");
        if (!this.loginInProgress) {
            return;
        }
        if (resultCode == -1) {
            String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            AppLogger.log(str, "acc name: " + name);
            AppLogger.log(str, "acc type: " + type);
            this.account = new Account(name, type);
            fetchTokenInBackground(this.account);
            return;
        }
        fail("");
    }

    /**
     * After a successful server login, category preferences load before the listener hears of
     * success, and the loader's boolean goes to succeed.
     */
    private void loadCategoriesPreference() {
        if (!PopupHelper.isActivityAlive(this.activity)) {
            return;
        }
        AppLogger.log("JGoogleAccMan", "loadCategoriesPreference()");
        new CategoryPreferenceLoader(this.activity, new CategoryPreferenceLoader.Callback() {
            @Override
            public void onResult(boolean success) {
                GoogleAccountManager.this.succeed(success);
            }
        }).loadCategories();
    }

    /**
     * Parses the userinfo JSON, fills userData, and posts a signed login request. The observer
     * checks the server's error field and data block before saving the user.
     */
    private void loginToBabe(String accName, String strProfile) {
        String gp_id;
        if (!PopupHelper.isActivityAlive(this.activity)) {
            return;
        }
        String str = "JGoogleAccMan";
        AppLogger.log(str, "loginToBabe()");
        HttpRequest task = new HttpRequest(1, new HttpManagerObserver() {
            @Override
            public void onFailure(HttpRequest aRequest, int owner) {
                if (!PopupHelper.isActivityAlive(GoogleAccountManager.this.activity)) {
                    return;
                }
                AppLogger.log("JGoogleAccMan", "loginToBabe().task.login().OnCancelled()");
                // clearData runs before fail, so fail finds the listener null and only logs it.
                GoogleAccountManager.this.clearData();
                String str = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_cancelled);
                GoogleAccountManager.this.fail(str);
            }

            @Override
            public void onComplete(HttpRequest aRequest, int owner, Response2 response) {
                if (!PopupHelper.isActivityAlive(GoogleAccountManager.this.activity)) {
                    return;
                }
                String str = "JGoogleAccMan";
                AppLogger.log(str, "loginToBabe().task.login().OnComplete()");
                try {
                    AppLogger.log(str, "aResponse.Status(): " + response.getStatusCode());
                    // A negative status is treated as a transport failure and reported with that
                    // number.
                    if (response.getStatusCode() < 0) {
                        String str2 = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_fail_login_to_babe_server);
                        GoogleAccountManager.this.fail(str2 + ": " + response.getStatusCode());
                        return;
                    }
                    JSONObject resJson = new JSONObject(new String(response.getBody()));
                    // A missing error field throws JSONException, which the catch below reports as
                    // an internal error.
                    int err = resJson.getInt("error");
                    if (AppUtils.isPreReleaseBuild(GoogleAccountManager.this.activity)) {
                        AppLogger.log(str, "response login: " + new String(response.getBody()));
                    }
                    AppLogger.log(str, "err: " + err);
                    if (err != 0) {
                        String str4 = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_internal);
                        GoogleAccountManager.this.fail(str4 + ": " + err);
                        return;
                    }
                    String data = "data";
                    if (resJson.isNull(data)) {
                        String str5 = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_internal);
                        GoogleAccountManager.this.fail(str5 + ": data kosong");
                        return;
                    }
                    LoginData.fillFromJson(resJson.getString(data), GoogleAccountManager.this.userData);
                    // When the server returns a different user id from the stored one, the old
                    // Google session is cleared before the new user is saved.
                    if (GoogleAccountManager.this.userData.babeId != GoogleAccountManager.this.user.getUserId()) {
                        GoogleAccountManager.this.user.clearGplusSession();
                    }
                    GoogleAccountManager.this.user.saveLoginUser(GoogleAccountManager.this.userData);
                    GoogleAccountManager.this.user.setLoginData(GoogleAccountManager.this.userData, LocalePrefs.getLocaleId(GoogleAccountManager.this.activity));
                    // Success is reported only later, from the category loader's callback.
                    GoogleAccountManager.this.loadCategoriesPreference();
                } catch (JSONException e) {
                    AppLogger.log(str, "exception: " + e);
                    String str7 = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_internal);
                    GoogleAccountManager.this.fail(str7);
                }
            }

            @Override
            public void onProgress(HttpRequest aRequest, int owner, double progress) {
            }
        });
        Map<String, String> params = new HashMap<>();
        String dispName = "";
        String pictureUrl = "";
        gp_id = "";
        try {
            AppLogger.log(str, "googleResponse: " + strProfile);
            // If name is missing or empty, the name is built from given_name and family_name with
            // a space between them. A parse failure is only logged: the fields stay empty and the
            // request is still sent.
            JSONObject googleResponse = new JSONObject(strProfile);
            String str2 = "name";
            if (!googleResponse.isNull(str2)) {
                dispName = googleResponse.getString(str2);
            }
            if (dispName.isEmpty()) {
                str2 = "given_name";
                if (!googleResponse.isNull(str2)) {
                    dispName = googleResponse.getString(str2);
                }
                str2 = "family_name";
                if (!googleResponse.isNull(str2)) {
                    if (!dispName.isEmpty()) {
                        dispName = dispName + " ";
                    }
                    dispName = dispName + googleResponse.getString(str2);
                }
            }
            str2 = "id";
            if (!googleResponse.isNull(str2)) {
                gp_id = googleResponse.getString(str2);
            }
            str2 = "picture";
            if (!googleResponse.isNull(str2)) {
                pictureUrl = googleResponse.getString(str2);
            }
        } catch (JSONException ex) {
            AppLogger.log(str, "exception: " + ex);
            ex.printStackTrace();
        }
        // The stored user id and GCM id go into userData before the request, and the server's data
        // block overwrites them on success.
        this.userData.babeId = this.user.getUserId();
        this.userData.babeGcm = this.user.getGcmId();
        this.userData.babeName = dispName;
        this.userData.gpEmail = accName;
        this.userData.gpId = gp_id;
        this.userData.gpToken = this.token;
        String date = AppUtils.getCurrentDateTime();
        // The request token is the MD5 of the reversed concatenation of the value from getSecret
        // and gp_id, followed by the account name and the date string. For gp_id "123", the
        // reversed part starts with "321", followed by the reversed secret.
        String token = AppUtils.getSecret() + gp_id;
        StringBuilder token2 = new StringBuilder(token);
        String md5 = AppUtils.md5(token2.reverse().toString() + accName + date);
        // The id stays -1 unless the stored user already has a Facebook or Google id linked.
        int id = -1;
        if (this.user.hasFbId() || this.user.hasGplusId()) {
            id = this.user.getUserId();
        }
        String str4 = "JGoogleAccMan";
        AppLogger.log(str4, "id: " + String.valueOf(id));
        AppLogger.log(str4, "name: " + dispName);
        AppLogger.log(str4, "fbid: " + this.user.getFbId());
        AppLogger.log(str4, "email: " + this.user.getEmail());
        params.put("type", "1");
        params.put("id", String.valueOf(id));
        params.put("name", dispName);
        params.put("fbid", this.user.getFbId());
        params.put("email", this.user.getEmail());
        AppLogger.log(str4, "gp_id: " + gp_id);
        AppLogger.log(str4, "gp_email: " + accName);
        AppLogger.log(str4, "gp_token: " + (this.token != null ? "<hidden>" : "null"));
        params.put("gp_id", gp_id);
        params.put("gp_email", accName);
        params.put("gp_token", this.token);
        AppLogger.log(str4, "date: " + date);
        AppLogger.log(str4, "token: " + md5);
        AppLogger.log(str4, "gcmid: " + this.user.getGcmId());
        AppLogger.log(str4, "userAvatar: " + pictureUrl);
        params.put("date", date);
        params.put("token", md5);
        params.put("gmcid", this.user.getGcmId());
        params.put("userAvatar", pictureUrl);
        BabeRequestFactory factory = BabeRequestFactory.getInstance();
        // The HTTP result arrives later through the observer above, on onComplete or onFailure.
        factory.sendLongRequest(task, 0, factory.login(this.activity, params));
    }

    /**
     * Mirrors loginToBabe, but takes the profile already read from Person. It also records gender,
     * age range and birthday, and sends an empty gp_token while setting userData.gpToken to null.
     */
    private void loginToBabeWithProfile(String accName, String gp_id, String dispName, String pictureUrl, String gender, String ageRange, String birthday) {
        if (!PopupHelper.isActivityAlive(this.activity)) {
            return;
        }
        String str = "JGoogleAccMan";
        AppLogger.log(str, "loginToBabe()");
        HttpRequest task = new HttpRequest(1, new HttpManagerObserver() {
            @Override
            public void onFailure(HttpRequest aRequest, int owner) {
                if (!PopupHelper.isActivityAlive(GoogleAccountManager.this.activity)) {
                    return;
                }
                AppLogger.log("JGoogleAccMan", "loginToBabe().task.login().OnCancelled()");
                GoogleAccountManager.this.clearData();
                String str = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_cancelled);
                GoogleAccountManager.this.fail(str);
            }

            @Override
            public void onComplete(HttpRequest aRequest, int owner, Response2 response) {
                if (!PopupHelper.isActivityAlive(GoogleAccountManager.this.activity)) {
                    return;
                }
                String str = "JGoogleAccMan";
                AppLogger.log(str, "loginToBabe().task.login().OnComplete()");
                try {
                    AppLogger.log(str, "aResponse.Status(): " + response.getStatusCode());
                    if (response.getStatusCode() < 0) {
                        String str2 = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_fail_login_to_babe_server);
                        GoogleAccountManager.this.fail(str2 + ": " + response.getStatusCode());
                        return;
                    }
                    JSONObject resJson = new JSONObject(new String(response.getBody()));
                    int err = resJson.getInt("error");
                    if (AppUtils.isPreReleaseBuild(GoogleAccountManager.this.activity)) {
                        AppLogger.log(str, "response login: " + new String(response.getBody()));
                    }
                    AppLogger.log(str, "err: " + err);
                    if (err != 0) {
                        String str4 = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_internal);
                        GoogleAccountManager.this.fail(str4 + ": " + err);
                        return;
                    }
                    String data = "data";
                    if (resJson.isNull(data)) {
                        String str5 = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_internal);
                        GoogleAccountManager.this.fail(str5 + ": data kosong");
                        return;
                    }
                    LoginData.fillFromJson(resJson.getString(data), GoogleAccountManager.this.userData);
                    if (GoogleAccountManager.this.userData.babeId != GoogleAccountManager.this.user.getUserId()) {
                        GoogleAccountManager.this.user.clearGplusSession();
                    }
                    GoogleAccountManager.this.user.saveLoginUser(GoogleAccountManager.this.userData);
                    GoogleAccountManager.this.user.setLoginData(GoogleAccountManager.this.userData, LocalePrefs.getLocaleId(GoogleAccountManager.this.activity));
                    GoogleAccountManager.this.loadCategoriesPreference();
                } catch (JSONException e) {
                    AppLogger.log(str, "exception: " + e);
                    String str7 = GoogleAccountManager.this.activity.getResources().getString(R.string.txt_gp_err_internal);
                    GoogleAccountManager.this.fail(str7);
                }
            }

            @Override
            public void onProgress(HttpRequest aRequest, int owner, double progress) {
            }
        });
        Map<String, String> params = new HashMap();
        this.userData.babeId = this.user.getUserId();
        this.userData.babeGcm = this.user.getGcmId();
        this.userData.babeName = dispName;
        this.userData.gender = gender;
        this.userData.ageRange = ageRange;
        this.userData.birthday = birthday;
        this.userData.gpEmail = accName;
        this.userData.gpId = gp_id;
        // No OAuth token is fetched on this path, so any token from an earlier attempt is cleared
        // here.
        this.userData.gpToken = null;
        String date = AppUtils.getCurrentDateTime();
        String token = AppUtils.getSecret() + gp_id;
        StringBuilder token2 = new StringBuilder(token);
        String md5 = AppUtils.md5(token2.reverse().toString() + accName + date);
        int id = -1;
        if (this.user.hasFbId() || this.user.hasGplusId()) {
            id = this.user.getUserId();
        }
        String str4 = "JGoogleAccMan";
        AppLogger.log(str4, "id: " + String.valueOf(id));
        AppLogger.log(str4, "name: " + dispName);
        AppLogger.log(str4, "fbid: " + this.user.getFbId());
        AppLogger.log(str4, "email: " + this.user.getEmail());
        AppLogger.log(str4, "gender: " + gender);
        AppLogger.log(str4, "age range: " + ageRange);
        AppLogger.log(str4, "birthday: " + birthday);

        params.put("type", "1");
        params.put("id", String.valueOf(id));
        params.put("name", dispName);
        params.put("fbid", this.user.getFbId());
        params.put("email", this.user.getEmail());
        AppLogger.log(str4, "gp_id: " + gp_id);
        AppLogger.log(str4, "gp_email: " + accName);
        params.put("gp_id", gp_id);
        params.put("gp_email", accName);
        params.put("gp_token", "");
        AppLogger.log(str4, "date: " + date);
        AppLogger.log(str4, "token: " + md5);
        AppLogger.log(str4, "gcmid: " + this.user.getGcmId());
        AppLogger.log(str4, "userAvatar: " + pictureUrl);
        params.put("date", date);
        params.put("token", md5);
        params.put("gmcid", this.user.getGcmId());
        params.put("userAvatar", pictureUrl);
        BabeRequestFactory factory = BabeRequestFactory.getInstance();
        // Same request factory and the same signed parameters as loginToBabe; only the field
        // sources differ.
        factory.sendLongRequest(task, 0, factory.login(this.activity, params));
    }

    /**
     * Disconnects the client and sends userData to the listener with status 0 and the message. It
     * then clears the listener and the in-progress state, so only the first report reaches the
     * caller.
     */
    private void fail(String message) {
        AppLogger.log("JGoogleAccMan", "onFail(): " + message);
        if (this.apiClient != null) {
            this.apiClient.disconnect();
        }
        if (this.listener != null) {
            AppLogger.log("JGoogleAccMan", "execute - msg: " + message);
            this.userData.loginType = 2;
            this.userData.status = 0;
            this.userData.errorMsg = message;
            this.listener.onFailure(this.userData);
        } else {
            AppLogger.log("JGoogleAccMan", "mGPLusLoginListener is null");
        }
        clearData();
    }

    /**
     * Like fail, but with status 1, an empty message and onCancelled.
     */
    private void cancel() {
        AppLogger.log("JGoogleAccMan", "onCancel()");
        if (this.apiClient != null) {
            this.apiClient.disconnect();
        }
        if(this.listener != null){
            AppLogger.log("JGoogleAccMan", "execute");
            this.userData.loginType = 2;
            this.userData.status = 1;
            this.userData.errorMsg = "";
            this.listener.onCancelled(this.userData);
        } else {
            AppLogger.log("JGoogleAccMan", "mGPLusLoginListener is null");
        }
        clearData();
    }

    /**
     * Sets status -1 and notifies onSuccess. Unlike fail and cancel, it does not call clearData,
     * so the listener and account stay set.
     */
    private void succeed(boolean isLogout) {
        AppLogger.log("JGoogleAccMan", "onSuccess()");
        if (this.apiClient != null) {
            this.apiClient.disconnect();
        }
        // The new-GCM-id flag is cleared, since this login has just sent the current GCM id to the
        // server.
        if (this.user.isGcmNewId()) {
            this.user.setGcmNewIdFlag(false);
        }
        if (this.listener != null) {
            AppLogger.log("JGoogleAccMan", "execute");
            this.userData.loginType = 2;
            this.userData.status = -1;
            this.listener.onSuccess(this.userData, isLogout);
        }
    }

    /**
     * Clears the shared static activity and this instance's listener. The client and userData are
     * left untouched, so a later start reuses the same client.
     */
    public void reset(){
        activity = null;
        this.listener = null;
    }

}
