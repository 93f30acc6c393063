/*
 * Runs a Facebook or Google sign-in chosen by the login_type extra and finishes with a result for
 * the caller. Each flow's listener shows or hides a non-cancelable LoadingDialog and ends in
 * finishWithResult, which logs trackers and returns RESULT_OK with the login type and first-login
 * flag on success, code 101 on failure, or RESULT_CANCELED on cancel. onActivityResult sends
 * request codes 1000 to 1002 to the Google manager, dismisses progress for 1003, and passes every
 * other code to the Facebook helper fetched in onResume. onDestroy resets the Google manager and
 * clears the Facebook helper's activity.
 */
package id.co.quavinia.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.facebook.FacebookHelper;
import id.co.quavinia.ui.component.LoadingDialog;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.GoogleAccountManager;
import id.co.quavinia.util.LoginData;
import id.co.quavinia.util.LoginHelper;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.HashMap;
import java.util.Map;

import technology.mainspring.babenews.R;

public class LoginActivity extends BaseDialogActivity {

    private final String TAG = "LoginActivity";
    private LoadingDialog progressDialog;
    private GoogleAccountManager googleLogin;
    private AppSettings preferences;
    /**
     * Fetched on each onResume and null until the first resume; Facebook results in
     * onActivityResult go through it.
     */
    private FacebookHelper callbackManager;

    /**
     * Stays 0 when the extra is missing, in which case neither login flow starts.
     */
    private int loginType = 0;
    private String loginLabel;
    private String trackerLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme_Gelap_Transparent for view mode 2, Theme_Terang_Transparent for any other mode.
        setTheme(Managers.getPrefManager().getViewMode() == 2 ? R.style.Theme_Gelap_Transparent : R.style.Theme_Terang_Transparent);

        preferences = Managers.getPrefManager();
        googleLogin = new GoogleAccountManager();

        if (getIntent() != null) {

            loginType = getIntent().getIntExtra("login_type", 0);
            loginLabel = getIntent().getStringExtra("login_label");
            trackerLocation = getIntent().getStringExtra("tracker_loc");
        }

        // 1: Facebook, 2: Google
        if (loginType == 1) {
            loginWithFacebook();
        } else if (loginType == 2) {
            loginWithGoogle();
        }
    }

    @Override
    protected void onDestroy() {
        googleLogin.reset();
        FacebookHelper.clearActivity();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // If the dialog is showing, showProgress replaces it with a new one carrying the
        // signing-in text before the change is passed on.
        if (progressDialog != null && progressDialog.isShowing()) {
            showProgress(getString(R.string.txt_signing_in));
        }
        super.onConfigurationChanged(newConfig);
    }

    private void loginWithFacebook() {

        LoginHelper loginHelper = new LoginHelper(this, new LoginHelper.LoginListener() {
            @Override
            public void onLoading(boolean loggedIn) {
                // For Facebook, progress shows in onLoading only when not already logged in, and
                // in onComplete only when logged in.
                if (!loggedIn) {
                    showProgress(getString(R.string.txt_signing_in));
                }
            }

            @Override
            public void onComplete(boolean loggedIn) {

                if (loggedIn) {
                    showProgress(getString(R.string.txt_signing_in));
                }
            }

            @Override
            public void onSuccess(LoginData loginData, boolean isFirstCreateUser) {

                // Only the Comment and Settings labels log a Flurry event here; any non-null label
                // still drives tracking in finishWithResult.
                if (loginLabel != null) {
                    if (loginLabel.equals("Comment")) {
                        TrackerHub.logFlurryEventPairs("Login Comment", Pair.create("", "Facebook"));
                    } else if (loginLabel.equals("Settings")) {
                        TrackerHub.logFlurryEventPairs("Login Setting", Pair.create("", "Facebook"));
                    }
                }

                AppLogger.log(TAG, "login fb finished");

                // A set GCM new-id flag is cleared after a Facebook login; the Google path leaves
                // it as it is.
                if (preferences.isGcmNewId()) {
                    preferences.setGcmNewIdFlag(false);
                }

                dismissProgress();
                finishWithResult(loginData, isFirstCreateUser);
            }

            @Override
            public void onFail(LoginData loginData) {
                dismissProgress();
                // Fail and cancel both go through returnResult, so the first-login flag is false
                // and loginData.status picks the outcome.
                returnResult(loginData);
            }

            @Override
            public void onCancel(LoginData loginData) {
                dismissProgress();
                returnResult(loginData);
            }
        });
        // The helper reports back only through the listener above.
        loginHelper.loginWithFacebook2();
    }

    private void loginWithGoogle() {

        GoogleAccountManager.GoogleLoginListener listener = new GoogleAccountManager.GoogleLoginListener() {

            @Override
            public void onSuccess(LoginData data, boolean firstCreateUser) {

                if (loginLabel != null) {
                    if (loginLabel.equals("Comment")) {

                        TrackerHub.logFlurryEventPairs("Login Comment", Pair.create("", "Google"));
                    } else if (loginLabel.equals("Settings")) {

                        TrackerHub.logFlurryEventPairs("Login Setting", Pair.create("", "Google"));
                    }
                }

                dismissProgress();
                finishWithResult(data, firstCreateUser);
            }

            @Override
            public void showProgress() {
                LoginActivity.this.showProgress(getString(R.string.txt_signing_in));
            }

            @Override
            public void hideProgress() {
                dismissProgress();
            }

            @Override
            public void onFailure(LoginData loginData) {

                AppLogger.log(TAG, "onFail");
                dismissProgress();
                returnResult(loginData);
            }

            @Override
            public void onCancelled(LoginData loginData) {

                AppLogger.log(TAG, "onCancel");
                dismissProgress();
                returnResult(loginData);
            }
        };
        // The Google manager drives its own flow and reports through this listener, including its
        // show and hide progress calls.
        googleLogin.start(this, listener);
    }

    private void showProgress(String message) {

        // Does nothing once the activity is no longer alive; otherwise any earlier dialog is
        // dismissed first, so at most one dialog from this method shows at a time.
        if (PopupHelper.isActivityAlive(this)) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new LoadingDialog(this, message);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The dialog is not cancelable by the user, but any cancel that does reach it finishes
            // the activity without setting a result.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    LoginActivity.this.finish();
                }
            });
        }
    }

    public void dismissProgress() {

        // Does nothing when no dialog exists or it is already hidden, so every outcome can call
        // it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrackerHub.sendScreenIfValid(this, "Login");
        // Refreshed here so onActivityResult, which runs before onResume when returning from
        // another activity, has a helper on later results.
        callbackManager = FacebookHelper.getInstance(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerHub.startAll(this, "Login");
    }

    @Override
    public void onStop() {
        super.onStop();
        TrackerHub.stopAll(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent commitResult) {

        super.onActivityResult(requestCode, resultCode, commitResult);

        AppLogger.log(TAG, "requestCode: " + requestCode);
        AppLogger.log(TAG, "resultCode: " + resultCode);

        // Google request codes are checked first; any other code reaches the Facebook helper only
        // once onResume has set it.
        if (requestCode == 1000) {

            googleLogin.handlePickAccountResult(commitResult, resultCode);

        } else if (requestCode == 1001) {

            googleLogin.handleRecoverResult(resultCode);
        } else if (requestCode == 1002) {
            googleLogin.onResolutionResult(resultCode);
        } else if (requestCode == 1003) {

            AppLogger.log("test", "resultCode: " + resultCode);
            dismissProgress();
        } else if (callbackManager != null) {
            callbackManager.handleActivityResult(requestCode, resultCode, commitResult);
        }
    }

    private void returnResult(LoginData loginData) {
        finishWithResult(loginData, false);
    }

    /**
     * A status other than -1, 0 or 1 matches no branch, so the activity neither sets a result nor
     * finishes.
     */
    private void finishWithResult(LoginData loginData, boolean firstCreateUser) {

        // Status: -1 success, 0 fail, 1 cancel
        if (loginData.status == -1) {

            AppLogger.log(TAG, "returnResult - Status: success");

            // Send result
            Intent resultIntent = new Intent();
            resultIntent.putExtra("login_type", loginData.loginType);
            resultIntent.putExtra("first_login", firstCreateUser);

            // Tracking and the stored login type happen only when the caller passed login_label;
            // the result intent is sent either way.
            if (loginLabel != null) {

                TrackerHub.logGaEventWithLabel(this,
                        loginData.loginType == 1 ?
                                TrackerHub.GaAction.KGaFacebookAct : TrackerHub.GaAction.KGaGoogleAct,
                        "Login", loginLabel);

                Map<String, String> loginTrackerMap = new HashMap<>();
                // The item is the stored Facebook id for login type 1, otherwise the stored Google
                // id, passed to Property.toArrayJson as a one-element array.
                loginTrackerMap.put("item", Property.toArrayJson(new String[]{
                        loginData.loginType == 1 ?
                                Managers.getPrefManager().getFbId() : Managers.getPrefManager().getGplusId()}));
                loginTrackerMap.put("type", loginData.loginType == 1 ? "facebook" : "google");
                loginTrackerMap.put("loc", trackerLocation);
                loginTrackerMap.put("pos", "");
                loginTrackerMap.put("data", "[]");
                TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KLogin,
                        0.0, loginTrackerMap);

                preferences.setRecLogType(loginData.loginType == 1 ? "facebook" : "google");
            }

            // When hosted inside a parent activity, the result is set on the parent instead of on
            // this one.
            if (getParent() == null) {
                setResult(RESULT_OK, resultIntent);
            } else {
                getParent().setResult(RESULT_OK, resultIntent);
            }
            finish();

        } else if (loginData.status == 0) {

            AppLogger.log(TAG, "returnResult - Status: fail");
            AppLogger.log(TAG, "returnResult - err_msg: " + loginData.errorMsg);

            PopupHelper.showToast(this, getString(R.string.babe_dialog_login_fail), Toast.LENGTH_SHORT);

            // 101 marks failure and differs from both RESULT_OK and RESULT_CANCELED; no intent
            // data is attached.
            setResult(101);
            finish();

        } else if (loginData.status == 1) {

            AppLogger.log(TAG, "returnResult - Status: cancel");

            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
