/*
 * Wraps the Facebook SDK login, logout and profile lookup behind one shared helper that reports
 * results through caller-supplied callbacks. getInstance keeps a single helper and swaps in the
 * activity it is given, and login opens the SDK login screen on that stored activity. The login
 * outcome reaches the LoginCallback only once the host activity passes its results to
 * handleActivityResult, which feeds the shared CallbackManager. Whether a user counts as logged in
 * rests only on the SDK's current access token, which fetchProfile also uses to ask the Graph API
 * for the user's fields.
 */
package id.co.quavinia.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.PopupHelper;

public class FacebookHelper {
    /**
     * One manager for the helper's whole life; login registers its result handler here and
     * handleActivityResult delivers activity results to it.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Static, so the activity given to the latest getInstance call is the one login uses;
     * clearActivity sets it back to null.
     */
    private static Activity activity = null;
    private static FacebookHelper instance = null;

    /**
     * Creates the helper on first use only, but replaces the stored activity on every call, so
     * callers pass the activity they want login to use.
     */
    public static FacebookHelper getInstance(Activity newActivity) {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        activity = newActivity;
        return instance;
    }

    private FacebookHelper() {
    }

    /**
     * With a current token, reports it at once without a login dialog; the token passed is
     * the raw getToken() string.
     */
    public void login(final LoginCallback callback) {
        if (isLoggedIn()) {
            if (callback != null) {
                callback.onTokenReceived(AccessToken.getCurrentAccessToken().getToken());
            }
            return;
        }

        // A login screen is opened only while the stored activity is alive; otherwise the method
        // returns without calling any callback.
        if (AccessToken.getCurrentAccessToken() == null &&
                PopupHelper.isActivityAlive(activity)) {
                    LoginManager.getInstance().logInWithReadPermissions(
                            activity,
                            Arrays.asList("public_profile", "user_friends", "email" ,
                                    "user_birthday", "user_actions.books", "user_hometown",
                                    "user_likes", "user_religion_politics",
                                    "user_education_history"));

                    // These handlers run only after handleActivityResult passes the login
                    // activity's result to callbackManager; on success the token is read from the
                    // SDK's current token rather than from loginResult.
                    LoginManager.getInstance()
                            .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                                public void onSuccess(LoginResult loginResult) {
                                    callback.onTokenReceived(AccessToken.getCurrentAccessToken().getToken());
                                }

                                public void onCancel() {
                                    AppLogger.log(getClass().toString(), "Facebook login canceled");
                                    callback.onCancelled();
                                }

                                public void onError(FacebookException e) {
                                    e.printStackTrace();
                                    AppLogger.log(getClass().toString(), "Facebook login error");
                                    callback.onErrorMessage(e.getMessage());
                                }

                            });
        }
    }

    public void logout(LogoutCallback callback) {
        // With no current token there is nothing to end, so the caller is told it is logged out
        // straight away.
        if (!isLoggedIn()) {
            if (callback != null) {
                callback.onLoggedOut();
            }
            return;
        }

        if (AccessToken.getCurrentAccessToken() != null) {
            // Clears the SDK's current token, after which isLoggedIn returns false.
            LoginManager.getInstance().logOut();

            if (callback != null) {
                callback.onLoggedOut();
            }
        }
    }

    public void fetchProfile(final ProfileCallback callback) {
        if (isLoggedIn()) {
            // Builds a Graph API request for the current user with the current token; its reply is
            // handled in onCompleted below.
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {
                            Log.d("FBConnect", response.toString());
                            // A reply carrying an error goes to onException with that error's
                            // exception; only an error-free reply is wrapped in a FacebookProfile.
                            FacebookRequestError fre = response.getError();
                            if (fre != null) {
                                Log.e("FBConnect", "Failed to get profile", fre.getException());
                                if (callback != null) {
                                    callback.onException(fre.getException());
                                }
                            } else {
                                if (callback != null) {
                                    FacebookProfile profile = new FacebookProfile(response.getJSONObject());
                                    callback.onProfileLoaded(profile, AccessToken.getCurrentAccessToken().getToken());
                                }
                            }
                        }
                    }
            );
            Bundle parameters = new Bundle();
            // Limits the reply to these fields, so FacebookProfile getters for other keys, such as
            // first_name, find nothing and return an empty string.
            parameters.putString("fields", "id,name,email,birthday,gender,age_range");
            request.setParameters(parameters);
            request.executeAsync();

            // onFinished is signalled as soon as the request has been started, not after its reply
            // arrives.
            if (callback != null) {
                callback.onFinished();
            }
        } else {
            // Without a current token no request is made and the caller only gets this message.
            Log.e("FBConnect", "You are not logged in");
            if (callback != null) {
                callback.onErrorMessage("You are not logged in");
            }
        }
    }

    /**
     * The host activity calls this from its onActivityResult; it returns true when the SDK
     * consumed the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Drops the stored activity so the helper no longer holds a reference to it.
     */
    public static void clearActivity() {
        activity = null;
    }

    /**
     * Shared by all three callback types; logout calls none of these, login uses only
     * onErrorMessage on a login error, and fetchProfile may call all three.
     */
    public interface BaseFacebookCallback {
        void onFinished();
        void onErrorMessage(String msg);
        void onException(Throwable e);
    }

    public interface LoginCallback extends BaseFacebookCallback {
        void onTokenReceived(String token);
        void onCancelled();
    }

    public interface LogoutCallback extends BaseFacebookCallback {
        void onLoggedOut();
    }

    public interface ProfileCallback extends BaseFacebookCallback {
        void onProfileLoaded(FacebookProfile profile, String token);
    }
}
