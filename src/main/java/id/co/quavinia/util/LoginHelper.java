/*
 * Runs Facebook sign-in and sign-out for an Activity and reports progress through listener
 * interfaces. Login is a chain of callbacks: loginWithFacebook2 obtains a token, and
 * getFacebookProfile2 fetches the profile. doLoginToBabeServer2 then posts that profile with a
 * signed token and stores the returned session, and loadCategoriesPreference3 loads preferences
 * before onSuccess. One LoginData object collects state along the chain and is passed to every
 * login callback. Each constructor sets only one listener, so an instance built for login cannot
 * serve logout, and the reverse.
 */
package id.co.quavinia.util;

import android.app.Activity;

import id.co.talrolor.core.edition.LocalePrefs;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.talmetec.event.payload.Property;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.facebook.FacebookHelper;
import id.co.quavinia.facebook.FacebookProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginHelper {
	
	public interface LoginListener {
		void onLoading(boolean isLoading);
		void onComplete(boolean isLoading);
		void onSuccess(LoginData loginData, boolean isLoading);
        void onFail(LoginData loginData);
		void onCancel(LoginData loginData);
	}
	
	public interface LogoutListener {
		void onLoading();
		void onLogout();
		void onFail(String errorMsg);
	}

    private final Activity activity;
    /**
     * Mutated by every step of the chain, and the same object reaches onSuccess, onFail and
     * onCancel, so a listener that keeps it sees later changes.
     */
    private final LoginData loginData = new LoginData();
    private final AppSettings session;
    private final String tag = "LoginHelper";

    /**
     * Only the listener for the constructor that ran is set; the other stays null.
     */
    private LogoutListener logoutListener;
	private LoginListener loginListener;


	public LoginHelper(Activity activity, LoginListener listener) {
		AppLogger.log(tag, "LoginHelper()");
		this.activity = activity;
        this.loginListener = listener;
        this.session = Managers.getPrefManager();
    }

    public LoginHelper(Activity activity, LogoutListener listener) {
        AppLogger.log(tag, "LoginHelper()");
        this.activity = activity;
        this.logoutListener = listener;
        this.session = Managers.getPrefManager();
    }

    /**
     * A received token moves on to the profile fetch; an error message ends in onFail with status
     * 0, and a cancel ends in onCancel with status 1.
     */
    public void loginWithFacebook2() {
        AppLogger.log(tag, "loginWithFacebook()");

        final FacebookHelper facebookHelper = FacebookHelper.getInstance(activity);
        facebookHelper.login(new FacebookHelper.LoginCallback() {

            @Override
            public void onException(Throwable t) {
                AppLogger.log(tag, "fb login listener: "+ "onExeption");
				notifyFailed();
            }

            @Override
            public void onTokenReceived(String token) {
                AppLogger.log(tag, "fb login listener: "+ "onLogin");
                getFacebookProfile2(facebookHelper);
            }

            @Override
            public void onErrorMessage(String msg) {
                AppLogger.log(tag, "fb login listener: "+ "onFail");
            	loginData.status = 0;
    			loginData.errorMsg = msg;
    			// The message from the Facebook side is passed through as is, while notifyFailed
    			// always writes "failed".
    			loginListener.onFail(loginData);
            }

            @Override
            public void onFinished() {
                AppLogger.log(tag, "fb login listener: "+ "onLoading");
				// The flag passed is whether the Facebook app is installed on the device.
				loginListener.onLoading(AppUtils.isFacebookInstalled(activity));
            }

            @Override
            public void onCancelled() {
                AppLogger.log(tag, "fb login listener: "+ "onCanceled");
				loginData.status = 1;
    			loginData.errorMsg = "";
    			loginListener.onCancel(loginData);
            }
        });
    }

    /**
     * Uses the same helper instance as the login; the profile and token go on to the server login,
     * and errors set status 0 plus a message before onFail.
     */
    private void getFacebookProfile2(final FacebookHelper facebookHelper) {
        AppLogger.log(tag, "getFacebookProfile()");

        facebookHelper.fetchProfile(new FacebookHelper.ProfileCallback() {

            @Override
            public void onProfileLoaded(FacebookProfile profile, String fbToken) {
                doLoginToBabeServer2(profile, fbToken);
            }

            @Override
            public void onFinished() {
                // nothing to do
            }

            @Override
            public void onException(Throwable t) {
                // getMessage may return null, and errorMsg then becomes null.
                loginData.errorMsg = t.getMessage();
                loginData.status = 0;
                loginListener.onFail(loginData);
            }

            @Override
            public void onErrorMessage(String msg) {
                loginData.errorMsg = msg;
                loginData.status = 0;
                loginListener.onFail(loginData);
            }
        });
    }

    private void doLoginToBabeServer2(final FacebookProfile profile, final String fbToken) {
        AppLogger.log(tag, "doLoginToBabeServer()");
        // Sent before the request goes out, so the listener hears that the Facebook step is done
        // while the server login is still pending.
        loginListener.onComplete(AppUtils.isFacebookInstalled(activity));
        final HttpRequest request = new HttpRequest(1, new HttpManagerObserver() {
            @Override
            public void onProgress(HttpRequest request, int id, double percent) {
            }

            @Override
            public void onFailure(HttpRequest request, int id) {
                notifyFailed();
            }

            @Override
            public void onComplete(HttpRequest request, int id, Response2 response) {
                try {
                    // Only negative codes count as a transport failure; any other code goes on to
                    // parsing, and a body that does not parse falls into the catch below.
                    if (response.getStatusCode() < 0) {
                        notifyFailed();
                    } else {
                        JSONObject json = new JSONObject(new String(response.getBody()));
                        // error == 0 means success; 'data' is read as a string and parsed a second
                        // time by fillFromJson.
                        if (json.getInt("error") == 0) {
                            if (AppUtils.isPreReleaseBuild(activity))
                                AppLogger.log(tag, "response login: " + new String(response.getBody()));

                            LoginData.fillFromJson(json.getString("data"), loginData);

                            // When the returned user id differs from the one in the session, the
                            // stored email session is cleared before the new user is saved.
                            if (loginData.babeId != session.getUserId()) {
                                session.clearEmailSession();
                            }

                            session.saveLoginUser(loginData);
                            session.setLoginData(loginData, LocalePrefs.getLocaleId(activity));

                            // onSuccess is sent only after category preferences load, from inside
                            // loadCategoriesPreference3.
                            loadCategoriesPreference3();

                        } else {
                            AppLogger.log(tag, "failed() msg: " + json.getString("message"));
                            notifyFailed();
                        }
                    }
                } catch (Exception e) {
                    AppLogger.log(tag, "failed() e: " + e.getMessage());
                    notifyFailed();
                }

            }
        });

        Map<String, String> params = new HashMap<String, String>();
        // Filled before sending, so that fillFromJson later overwrites only the fields the server
        // returns.
        loginData.babeId = session.getUserId();
        loginData.babeGcm = session.getGcmId();
        loginData.babeName = profile.getName();
        // getGender must not return null here, or toUpperCase throws before any request is sent.
        loginData.gender = profile.getGender().toUpperCase();
        loginData.ageRange = profile.getAgeRange();
        loginData.birthday = profile.getBirthday();
        loginData.email = profile.getEmail();
        loginData.fbId = profile.getId();
        loginData.fbToken = fbToken;
        String strDate = AppUtils.getCurrentDateTime();

        // The token is the MD5 of the reversed secret-plus-Facebook-id string, followed by email
        // and date; e.g. a joined "ab12" reverses to "21ba" before the email and date are
        // appended. The same strDate is also sent as 'date'.
        String str_token = AppUtils.md5(new StringBuilder(AppUtils.getSecret() + profile.getId()).reverse().toString() +
                profile.getEmail() + strDate);

        // The stored user id is sent only when the session already has a Facebook or Google+ id;
        // otherwise -1 is sent.
        int idUser = -1;
        if (session.hasFbId() || session.hasGplusId()) {
            idUser = session.getUserId();
        }

        params.put("id", String.valueOf(idUser));
        params.put("fbid", profile.getId());
        params.put("name", profile.getName());
        params.put("email", profile.getEmail());
        params.put("fbtoken", fbToken);
        params.put("gp_id", session.getGplusId());
        params.put("gp_email", session.getGplusEmail());
        params.put("date", strDate);
        params.put("token", str_token);
        // unregisterGcm sends the GCM id under the same gmcid key.
        params.put("gmcid", session.getGcmId());

        AppLogger.log(tag, "id: " + String.valueOf(idUser));
        AppLogger.log(tag, "fbid: " + profile.getId());
        AppLogger.log(tag, "name: " + profile.getName());
        AppLogger.log(tag, "email: " + profile.getEmail());
        AppLogger.log(tag, "gender: " + profile.getGender().toUpperCase());
        AppLogger.log(tag, "age range: " + profile.getAgeRange());
        AppLogger.log(tag, "birthday: " + profile.getBirthday());
        AppLogger.log(tag, "fbtoken: <hidden>");
        AppLogger.log(tag, "gp_id: " + session.getGplusId());
        AppLogger.log(tag, "gp_email: " + session.getGplusEmail());
        AppLogger.log(tag, "date: " + strDate);
        AppLogger.log(tag, "token: <hidden>");
        AppLogger.log(tag, "gmcid: " + session.getGcmId());

        final BabeRequestFactory factory = BabeRequestFactory.getInstance();
        factory.sendRequestDefault(request, 0,
                factory.login(activity, params));

    }
	
	/**
	 * The request has no observer, so its result is never reported; it sends the session's current
	 * user id and GCM id.
	 */
	private void unregisterGcm() {
		final HttpRequest request = new HttpRequest(1, null);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", Integer.toString(session.getUserId()));
		params.put("gmcid", session.getGcmId());
		
		AppLogger.log(tag, "unregister GCM - id: "+ session.getUserId());
		AppLogger.log(tag, "unregister GCM - gmcid: "+ session.getGcmId());
		
		final BabeRequestFactory factory = BabeRequestFactory.getInstance();
		factory.sendRequestDefault(request, 0,
				factory.unregisterGcmId(activity, params));
	}

    /**
     * A source of 2 or 3 logs an analytics event with a matching label before logout; any other
     * value logs nothing.
     */
    public void logoutFacebook2(byte source) {
        AppLogger.log(tag, "logoutFacebook()");
        switch(source) {
            case 2: // expired session
                TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaFacebookAct, "Logout", "Expired Logout");
                break;
            case 3: // portal changed
                TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaFacebookAct, "Logout", "Portal Change Logout");
                break;
        }

        FacebookHelper.getInstance(activity).logout(new FacebookHelper.LogoutCallback() {

            @Override
            public void onException(Throwable t) {
                AppLogger.log(tag, "logoutFacebook()."+"onException():"+t.getMessage());
                logoutListener.onFail("");
            }

            @Override
            public void onLoggedOut() {
                // On logout, the GCM id is unregistered first, then a logout event carrying the
                // session's Facebook id is logged, and only then does onLogout run.
                unregisterGcm();
                AppLogger.log(tag, "logoutFacebook()."+"onLogout()");
                Map<String, String> params = new HashMap<String, String>();
        		params.put("item", Property.toArrayJson(new String[] {Managers.getPrefManager().getFbId()}));
        		params.put("type", session.getRecLogType());
        		params.put("loc", "");
        		params.put("pos", "");
        		params.put("data", "[]");
        		TrackerHub.logEvent2(activity, TrackerHub.AnalyticsEvent.KLogout, 0, params);
                logoutListener.onLogout();
            }

            @Override
            public void onErrorMessage(String msg) {
                AppLogger.log(tag, "logoutFacebook()."+"onFail(): "+msg);
                logoutListener.onFail(msg);
            }

            @Override
            public void onFinished() {
                AppLogger.log(tag, "logoutFacebook()."+"onLoading()");
                logoutListener.onLoading();
            }
        });
    }

    /**
     * Once categories load, a new GCM id flag is cleared and status -1 is set; reloaded is passed
     * as onSuccess's second argument.
     */
    private void loadCategoriesPreference3() {
        AppLogger.log(tag, "loadCategoriesPreference()");

        final CategoryPreferenceLoader prefLoader = new CategoryPreferenceLoader(activity,
                new CategoryPreferenceLoader.Callback() {
                    @Override
                    public void onResult(boolean reloaded) {
                        if (session.isGcmNewId())
                            session.setGcmNewIdFlag(false);

                        loginData.loginType = 1;
                        loginData.status = -1;

                        loginListener.onSuccess(loginData, reloaded);
                    }
                });
        prefLoader.loadCategories();
    }

    /**
     * Shared failure path for transport, server and parse errors; errorMsg is always the fixed
     * "failed", whatever the cause.
     */
    private void notifyFailed() {
        AppLogger.log(tag, "failed()");
        loginData.loginType = 1;
        loginData.status = 0;
        loginData.errorMsg = "failed";
        loginListener.onFail(loginData);
    }
}
