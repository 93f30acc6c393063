/*
 * Drives app startup: it draws the splash screen, settles which edition (country, locale,
 * language) to use, loads the startup metadata and an announcement, then opens MainActivity.
 * Control passes through chained callbacks. Each window-focus gain requests the edition manifest,
 * manifestListener picks an edition and calls onHalfRead, and onHalfRead fetches the category map,
 * which loadMetadata parses off the UI thread into the Managers stores. onScrollStart is a gate
 * shared by the parse result, the Facebook deferred-link check, the AppsFlyer attribution check
 * and a 500 ms timer; whichever of them finds all conditions met triggers the announcement
 * download, after which onArticleEnd launches the main screen. A 5 second timer can skip ahead for
 * returning users, and every failure routes to a retry/cancel dialog.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import bolts.AppLinks;

import com.appsee.Appsee;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.applinks.AppLinkData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import id.co.talrolor.core.edition.CountryPrefs;
import id.co.talrolor.core.edition.LanguagePrefs;
import id.co.talrolor.core.edition.LocaleLoader;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.ManifestCallback;
import id.co.talrolor.core.edition.UrlManager;
import id.co.talrolor.net.parse.dto.CountriesResponse;
import id.co.a.util.DeviceInfo;
import id.co.common.base.util.PreInstallInfo;
import id.co.a.util.ResultCode;
import id.co.quavinia.core.Announcement;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.CommentStore;
import id.co.quavinia.core.JItemLocalCity;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.service.GcmTokenRegisterService;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.AppsFlyerDeepLinkHandler;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

/**
 * Show loading splash screen
 * Load meta data from webservice
 * Pushes the meta data to their managers (Settings, Content)
 * Notifies the widget on edition change
 * Starts gcm token registration service
 * Finishes and starts the main activity
 */
@SuppressLint("DefaultLocale")
public class SplashActivity extends BaseThemeActivity {

    /**
     * Set true either when the launching intent already carries an app-link target or when the
     * deferred Facebook link fetch returns; one of the four conditions checked by onScrollStart.
     */
    private boolean mFBAppLinkChecked;
    /**
     * Set true by AppsFlyer conversion data, by the 15 second fallback in registerAttribution, or
     * on retry for users who have opened the app before; onStart does not reset it.
     */
    private boolean mAFAppLinkChecked;
    /**
     * True once onArticleEnd has started MainActivity; this closes the gate in onScrollStart and
     * stops the splash timeout from launching a second time. onHalfRead clears it for each new
     * load.
     */
    private boolean mAppEntered;
    /**
     * True after the metadata parse task finishes; cleared in onStart and after a failed parse, so
     * the gate waits for a fresh parse on every start.
     */
    private boolean mIsInitDone;
    /**
     * Read once in onCreate; selects the full-reload path in the focus handler, clears the saved
     * category order in onHalfRead and affects the edition choice in manifestListener.
     */
    private boolean mEditionChange;
    /**
     * Set in the focus handler when a reload is forced; while true, the splash timeout never opens
     * the main screen on its own.
     */
    private boolean mAppReloadDone;
    /**
     * Raised when the error dialog opens and lowered by either of its buttons; the splash timeout
     * does nothing while it is raised.
     */
    private boolean mIsErrorDialogShowing;
    /**
     * Checked by every path that would continue startup, so after back is pressed no timer or
     * callback launches the main screen or requests the announcement.
     */
    private boolean mOnBackPressed;
    /**
     * Stays false until the first retry; onResume sends its screen hit only while it is false.
     */
    private boolean mOnResumeCalled;
    /**
     * Target URI from the deferred Facebook link; when set, onArticleEnd skips the category check
     * and forwards the URI as the main screen's VIEW data.
     */
    private Uri mDeepLinkUri;
    private AppSettings mAppSettings;

    /**
     * Monitor for writes to the link-check and init flags, which are set from network, SDK,
     * AsyncTask and timer callbacks.
     */
    private final Object lock = new Object();
    /**
     * In-flight announcement request; kept so the splash timeout and onDestroy can cancel it, and
     * set back to null once its callback runs.
     */
    private Call mCallAnn = null;
    /**
     * In-flight category-map request, handled the same way as mCallAnn.
     */
    private Call mCallNews = null;

    /**
     * The layout is set in onCreate and onConfigurationChanged, so nothing is built here.
     */
    @Override
    protected void setupContent() {
        // Do nothing
    }

    /**
     * Home clicks are ignored; the action bar is hidden anyway.
     */
    @Override
    protected void onHomeClicked(View view) {
        // Do nothing
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes the launching intent's deep-link data to AppsFlyer before any tracker starts.
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        // handleLoginResult runs first, and its result (whether the disabled flag is set in prefs)
        // is handed to every tracker at init.
        TrackerHub.initAll(this, handleLoginResult());

        AppLogger.log("SplashActivity", "certificate sha1 is: " + DeviceInfo.getSignatureHashes(this));

        AppLogger.log("SplashActivity", "onCreate is called");
        AppLogger.log("SplashActivity", "afName: " + PreInstallInfo.getPreInstallValue(this, "AF_PRE_INSTALL_NAME"));

        mAppSettings = Managers.getPrefManager();

        AppLogger.log("SplashActivity", "user id: " + mAppSettings.getUserId());
        AppLogger.log("SplashActivity", "gcm id: " + mAppSettings.getGcmId());

        // Cleared so the first gate opening can start the announcement download.
        mIsLoadingAnn = false;
        // Computed before any UI exists, because the focus handler and onHalfRead both read it
        // later.
        mEditionChange = mAppSettings.checkAppVersionChanged();

        setContentView(R.layout.activity_splash);

        // The full-screen background may throw OutOfMemoryError on low-memory devices; catching it
        // leaves a plain background instead of crashing.
        try{
            Drawable d = ContextCompat.getDrawable(this, R.drawable.bg_splash);
            ((RelativeLayout) findViewById(R.id.splashBG)).setBackground(d);
        } catch (Exception | OutOfMemoryError ig) {
            // Do nothing, the background stays unset
        }

        // Fills linearLayout1 with the logo, the text image and an animated loader.
        setupAppInfo((LinearLayout)findViewById(R.id.linearLayout1));

        loadSplashImage();

        JTextView txtVer = (JTextView) findViewById(R.id.txtVer);
        String versionName = AppUtils.getVersionName(this);
        // The version label is left empty when the version name is blank.
        if (versionName.trim().length() > 0) {
            // Pre-release builds whose manifest URL matches, ignoring case, the default init
            // endpoint built from the API host and version code get " [TEST API]" appended,
            // marking the default endpoint in use; any other manifest URL shows the bare version.
            if (AppUtils.isPreReleaseBuild(this) &&
                    Managers.getPrefManager().getManifestUrl(getApplicationContext()).equalsIgnoreCase(String.format("http://%s/api/b2/init?platform=android&ver=%d", Managers.getPrefManager().getApiHost(), AppUtils.getVersionCode(this)))) {
                versionName = versionName + " [TEST API]";
            }
            txtVer.setText(getResources().getString(R.string.babe_version) + " " + versionName);
        }

        hideActionBar();

        // Loads the locally stored categories now so that onArticleEnd has something to count even
        // when the network requests fail.
        Managers.getSettingsManager().loadCategories();
        CommentStore.getInstance(this.getApplicationContext()).purgeOldRecords();
        AppLogger.log("SplashActivity", "onCreate ready to exit");
    }

    /**
     * Sets up the app banner
     * @param aParent parent layout object for the banner
     */
    private void setupAppInfo(final LinearLayout aParent) {
        // Adds views in a fixed order: the logo goes straight into aParent, then an inflated info
        // block holding the text image at the top and the loader at the bottom.
        ImageView appLogo = new ImageView(this);
        appLogo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // A drawable that cannot be decoded for lack of memory just leaves the view empty.
        try {
            appLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_babe_logo));
        } catch (OutOfMemoryError ignored) {
            //Do nothing
        }
        aParent.addView(appLogo);

        LinearLayout appInfo = (LinearLayout) View.inflate(this, R.layout.part_app_info, null);

        ImageView appText = new ImageView(this);
        // This single LayoutParams instance is assigned to both the text image and the loader, so
        // the size5 bottom margin applies to each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) getResources().getDimension(R.dimen.size5);
        appText.setLayoutParams(params);
        appText.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            appText.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_babe_text));
        } catch (OutOfMemoryError ignored) {
            //Do nothing
        }
        // Index 0 places the text image above the children already inflated from part_app_info.
        appInfo.addView(appText, 0);

        ImageView progressBar = new ImageView(this);
        progressBar.setLayoutParams(params);
        progressBar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The loader animation starts on the new view before it is attached.
        PopupHelper.startLoadingAnimation(this, progressBar);
        appInfo.addView(progressBar);

        aParent.addView(appInfo);
    }

    /**
     * Called when the edition is set, requests the category map
     */
    private void onHalfRead() {
        // Clears the entered and back flags so the gate can open again when the manifest is
        // delivered a second time, for example after a retry.
        mAppEntered = false;

        mOnBackPressed = false;

        // Token registration starts whenever an edition is settled, before any metadata arrives.
        startService(new Intent(this, GcmTokenRegisterService.class));

        // After an app version change the saved category order is dropped before new categories
        // load.
        if (mEditionChange) {
            mAppSettings.clearCategoryOrder();
        }

        AppLogger.log("SplashActivity", "requesting dynamic category");

        // After 500 ms the announcement is requested if the gate is already open; after 5000 ms a
        // returning user is let through even if loading has not finished.
        int reloadDelay = 500;
        int timeoutTimerNetworkTask = 5000;
        scheduleTimers(reloadDelay, timeoutTimerNetworkTask);

        // User properties are synced before the category map request goes out.
        AppUtils.syncUserProperties(this);
        BabeApiClient.ResultCallback resultCallback = new BabeApiClient.ResultCallback() {
            @Override
            public void onResult(int aResponseCode, String aContentByte) {
                AppLogger.log("SplashActivity", "OnComplete is called okhttp3");
                // Cleared first so the timeout and onDestroy do not cancel a request that has
                // already completed.
                mCallNews = null;
                try {
                    // Outcomes: a 200 with a non-empty body goes to loadMetadata; a 200 with a
                    // null or empty body shows the empty-response error; any other code shows the
                    // unreachable-server error.
                    if (aResponseCode == 200) {
                        if (aContentByte != null) {
                            AppLogger.log("SplashActivity", "Task category returned");
                            AppLogger.log("SplashActivity", "Status code: " + aResponseCode);
                            AppLogger.log("SplashActivity", "Response Length: " + aContentByte.length());

                            if (aContentByte.length() != 0) {
                                AppLogger.log("SplashActivity", "metadata response of index: " + aContentByte);
                                AppLogger.log("SplashActivity", "OnComplete - aIndex is 0");

                                loadMetadata(aContentByte);
                            } else {
                                AppLogger.log("SplashActivity", "OnComplete - contentByte length is 0");
                                AppLogger.log("SplashActivity", "OnComplete - aIndex is 0");
                                showErrorRes(R.string.txt_load_err_response_null);
                            }
                        } else {
                            AppLogger.log("SplashActivity", "OnComplete - contentByte is null");
                            AppLogger.log("SplashActivity", "OnComplete - aIndex is 0");
                            showErrorRes(R.string.txt_load_err_response_null);
                        }
                    } else {
                        AppLogger.log("SplashActivity", "OnComplete - aResponse.StatusCode is not 200");
                        AppLogger.log("SplashActivity", "OnComplete - aIndex is 0");
                        showErrorRes(R.string.txt_load_err_server_unreachablel);
                    }
                } catch(Exception ignored){
                    showErrorRes(R.string.txt_load_err_response_null);
                } catch (OutOfMemoryError out){
                    showErrorRes(R.string.txt_load_err_response_null);
                }
            }
        };

        // Handle kept so it can be cancelled.
        mCallNews = BabeApiClient.getInstance(this).getCategoryMap(resultCallback);
    }


    /**
     * Parses the meta data response in an AsyncTask
     * Pushes the meta data to settings and content manager
     */
    private void loadMetadata(final String aRequest) {
        // Parsing and the store writes run in doInBackground; handleResult then runs on the UI
        // thread with the success flag.
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(String... params) {
                return parseResponse(params);
            }

            @Override
            protected void onPostExecute(final Boolean result) {
               handleResult(result);
            }

            protected Boolean parseResponse(final String... params) {
                // Stays false unless every step reaches the end; a JSONException from any
                // unguarded getter aborts the rest of the parse.
                Boolean isParseSuccess = false;
                try {
                    JSONObject result = new JSONObject(params[0]);

                    // A user id of 0 or below is stored as -2 (0 becomes -2, 15 stays 15), while
                    // the per-locale id receives the raw value read again from the JSON.
                    if (!result.isNull("user_id")) {
                        int id;

                        try {
                            id = result.getInt("user_id");
                            id = id<=0 ? -2 : id;
                            Managers.getPrefManager().setUserId(id);
                            Managers.getPrefManager().setLocaleUserId(LocalePrefs.getLocaleId(SplashActivity.this),result.getInt("user_id"));
                        } catch (Exception ig) {
                            ig.printStackTrace();
                        }
                    }

                    // Get Categories
                    AppLogger.log("SplashActivity", "dynamicCategory");
                    // Stays null when dynamicCategory is missing or JSON null; the category update
                    // further down is then skipped.
                    JSONArray categories = null;
                    if (!result.isNull("dynamicCategory")) {
                        categories = result.getJSONArray("dynamicCategory");
                        AppLogger.log("SplashActivity", "response dynamicCategory: "
                                + categories.toString());
                    }

                    // Get Last Articles
                    JSONObject actualArticles = null;
                    AppLogger.log("SplashActivity", "actualArticles");
                    // The article store is cleared before "actual" is read, so a response without
                    // it leaves no articles.
                    Managers.getArticleManager().clearContents();
                    if (!result.isNull("actual")) {
                        actualArticles = result.getJSONObject("actual");
                        AppLogger.log("SplashActivity", "response metadata actual articles: " + actualArticles.toString());
                    }

                    // Set Profile Header image
                    if(result.has("profileBgImage"))
                        Managers.getPrefManager().setProfileHeader(result.getString("profileBgImage"));
                    // Set Home Top Banner
                    if(result.has("topBanner")){
                        Managers.getPrefManager().setHomeHeader(result.getString("topBanner"));
                    }

                    // A missing appVersion stores 0 as the latest version code.
                    if (!result.isNull("appVersion")) {
                        Managers.getArticleManager().setLatestVersionCode(result.getInt("appVersion"));
                    } else {
                        Managers.getArticleManager().setLatestVersionCode(0);
                    }

                    if (!result.isNull("appOfTheDay")) {
                        // Enabled only for exactly 1; 0, 2 or a missing key all disable it.
                        Managers.getPrefManager().setAppOfTheDayEnabled(result.getInt("appOfTheDay") == 1);
                    } else {
                        Managers.getPrefManager().setAppOfTheDayEnabled(false);
                    }

                    // A non-numeric "ads" value makes getInt throw, which fails the whole parse,
                    // unlike analyticsStat below.
                    if (!result.isNull("ads")) {
                        AppLogger.log("SplashActivity", "ads enabled: " + (result.getInt("ads") == 1));
                        Managers.getPrefManager().setAdsEnabled(result.getInt("ads") == 1);
                    } else {
                        AppLogger.log("SplashActivity", "ads enabled: false");
                        Managers.getPrefManager().setAdsEnabled(false);
                    }

                    // An unreadable analyticsStat is caught here and counts as off, so it does not
                    // fail the parse.
                    if (!result.isNull("analyticsStat")) {
                        boolean isOk = false;
                        try {
                            isOk = result.getInt("analyticsStat") == 1;
                        } catch (Exception ig) {
                            ig.printStackTrace();
                        }
                        AppLogger.log("SplashActivity", "analyticsStat OK: " + isOk);
                        Managers.getPrefManager().setAnalyticsSwitch(isOk);
                    } else {
                        AppLogger.log("SplashActivity", "analyticsStat NOT OK");
                        Managers.getPrefManager().setAnalyticsSwitch(false);
                    }

                    Gson aParser = new Gson();

                    // Categories are reloaded from storage first; with no stored categories or no
                    // visible ones, the category selection screen is flagged to show.
                    Managers.getSettingsManager().loadCategories();
                    if(Managers.getSettingsManager().getCategories().size()<=0 || Managers.getSettingsManager().getVisibleCategoryIds().size()<=0){
                        Managers.getPrefManager().setBabeShowSelection(true);
                    }

                    List<Category> categoriesChecked = null;
                    // The anonymous TypeToken subclass keeps the List<Category> element type,
                    // which Gson needs to build Category objects.
                    Type categoryListType = new TypeToken<List<Category>>() {
                    }.getType();
                    if(categories!=null){
                        try {
                            // A Gson failure is only printed and leaves categoriesChecked null,
                            // which skips the category sync and the order check.
                            categoriesChecked = aParser.fromJson(categories.toString(), categoryListType);
                        } catch (Exception ig) {
                            ig.printStackTrace();
                        }
                    }

                    if(categoriesChecked!=null) {
                        // Syncs the store with the server list: every server category is added,
                        // the store is reloaded, and any local category whose id the server did
                        // not send is removed. For example, local ids {1, 2, 5} and server ids {1,
                        // 2} remove 5.
                        for (Category aCategory : categoriesChecked) {
                            AppLogger.log("SplashActivity", "adding category " + aCategory.getTitle() + " - type: " + (int) aCategory.getType());
                            Managers.getSettingsManager().addCategory(aCategory);
                        }
                        Managers.getSettingsManager().loadCategories();
                        // Remove the categories that the server no longer sends
                        for(Category aC : Managers.getSettingsManager().getCategories()){
                            boolean ada = false;
                            for(Category aC2 : categoriesChecked){
                                if(aC.getId()==aC2.getId())
                                    ada = true;
                            }
                            if(!ada)
                                Managers.getSettingsManager().removeCategory(aC.getId());
                        }
                        // Managers is rebuilt only after the category set has changed.
                        Managers.reinit(SplashActivity.this);
                    } else{
                        AppLogger.log("SplashActivity", "adding category null");
                    }

                    if (actualArticles != null) {
                        // Articles come from the "actual" object re-serialised to a string.
                        Managers.getArticleManager().setContents(JNewsContent.parseContentList(actualArticles.toString()));
                    }

                    // Update information about cities

                    if (!result.isNull("region")) {
                        // The region array is cached as raw JSON text for JItemLocalCity.
                        JSONArray regions = result.getJSONArray("region");
                        AppLogger.log("SplashActivity", "response region from api: "
                                + regions.toString());
                        JItemLocalCity.saveCache(SplashActivity.this, regions.toString());
                    }

                    // Runs even when the categories are null; the method then does nothing.
                    checkOrderPreference(categoriesChecked);

                    isParseSuccess = true;

                } catch (JSONException ex) {
                    AppLogger.log("SplashActivity", "exception occurs because of: " + ex.getMessage());
                    isParseSuccess = false;
                }
                return isParseSuccess;
            }

            // Marks init done, then proceeds only if onScrollStart passes. If a link check is
            // still pending, nothing happens here and the later callback or the 500 ms timer opens
            // the gate. A failed parse with the gate open clears init and shows the unknown-error
            // dialog.
            protected void handleResult(Boolean aResult){
                // The base onPostExecute is called directly because this method is reached from
                // the overridden onPostExecute.
                super.onPostExecute(aResult);

                AppLogger.log("SplashActivity", "open next page load announcement splash ready case mIsInitDone");

                AppLogger.log("SplashActivity", "handleCategoryMapPckg, onPostExecute valid: " + aResult);

                synchronized (lock) {
                    mIsInitDone = true;
                }

                if (onScrollStart()) {
                    if (!aResult) {
                        mIsInitDone = false;
                        showErrorRes(R.string.txt_load_err_unknown);
                    } else {
                        if(!mOnBackPressed) {
                            AppLogger.log("SplashActivity", "on dynamic category");

                            AppLogger.log("SplashActivity", "open next page load announcement case 1");
                            onScrollThresholdPassed();
                        }
                    }
                }
            }

        };

        // The response text becomes params[0] in doInBackground.
        task.execute(aRequest);
    }

    /**
     * Startup continues only when both link checks and the metadata parse are done and the main
     * screen is not yet open. It is checked by five triggers, so whichever finishes last moves
     * startup on.
     */
    private boolean onScrollStart() {
        AppLogger.log("SplashActivity", "open next page load announcement splash ready vals --> mAFAppLinkChecked:"+mAFAppLinkChecked+", mFBAppLinkChecked:"+mFBAppLinkChecked+", mIsInitDone:"+mIsInitDone+", mAppEntered:"+mAppEntered);
        return mAFAppLinkChecked && mFBAppLinkChecked
                && mIsInitDone && !mAppEntered;

    }

    /**
     * Saves the announcement retrieved from webservice
     */
    private void handleAnnouncement(String aRequest) {
        // A malformed announcement is ignored, so startup still proceeds without it.
        try {
            JSONObject lobjAnnouncement = new JSONObject(aRequest);
            AppLogger.log("SplashActivity", String.format("handleAnnouncementPckg : %s", lobjAnnouncement.toString()));
            Announcement.saveAnnouncements(this, lobjAnnouncement.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            /* Ignore announcement */
        }

        // Reached only after a successful announcement response; this is the normal path to the
        // main screen.
        if (!mAppEntered && !mOnBackPressed) {
            AppLogger.log("SplashActivity", "open next page case 1");
            onArticleEnd();

        }
    }

    /**
     * Prevents duplicate announcement requests when several triggers pass the gate close together;
     * cleared when the response arrives so a retry can request again.
     */
    private boolean mIsLoadingAnn;
    private void onScrollThresholdPassed() {
        if(!mIsLoadingAnn) {
            mIsLoadingAnn = true;

            // Download announcement
            BabeApiClient.ResultCallback resultCallback = new BabeApiClient.ResultCallback() {
                @Override
                public void onResult(int aResponseCode, String aContentByte) {
                    AppLogger.log("SplashActivity", "OnComplete is called");

                    // Both are cleared before the result is handled, so an error dialog's retry is
                    // not blocked by a stale request.
                    mCallAnn = null;
                    mIsLoadingAnn = false;
                    try {
                        // Order of checks: a null or empty body gives the empty-response error;
                        // then 200 goes to handleAnnouncement, -15 gives the maintenance message,
                        // and any other code gives the unknown error.
                        if (aContentByte != null && !aContentByte.isEmpty()) {
                            if (aResponseCode == 200) {
                                if (aContentByte.length() != 0) {
                                    AppLogger.log("SplashActivity", "Task category returned");
                                    AppLogger.log("SplashActivity", "Status code: " + aResponseCode);
                                    AppLogger.log("SplashActivity", "Response Length: " + aContentByte.length());
                                    AppLogger.log("SplashActivity", "metadata response: " + aContentByte);
                                    AppLogger.log("SplashActivity", "OnComplete - aIndex is 1");

                                    AppLogger.log("SplashActivity", "open next page handle announcement package");
                                    handleAnnouncement(aContentByte);
                                } else {
                                    AppLogger.log("SplashActivity", "OnComplete - contentByte length is 0");
                                    AppLogger.log("SplashActivity", "OnComplete - aIndex is else");
                                    showErrorRes(R.string.txt_load_err_response_null);
                                }
                            } else {
                                AppLogger.log("SplashActivity", "OnComplete - aResponse.StatusCode is not 200: " + aResponseCode);
                                if(aResponseCode==-15){
                                    AppLogger.log("SplashActivity", "OnComplete - aResponse.StatusCode is -15");
                                    showErrorRes(R.string.txt_load_err_server_under_maintenance);
                                } else {
                                    AppLogger.log("SplashActivity", "OnComplete - aIndex is else");
                                    showErrorRes(R.string.txt_load_err_unknown);
                                }
                            }
                        } else {
                            AppLogger.log("SplashActivity", "aResponse is null");
                            showErrorRes(R.string.txt_load_err_response_null);
                        }
                    } catch(Exception ignored){
                        showErrorRes(R.string.txt_load_err_response_null);
                    }catch (OutOfMemoryError out) {
                        showErrorRes(R.string.txt_load_err_response_null);
                    }
                }
            };

            // Handle kept so the timeout and onDestroy can cancel it.
            mCallAnn = BabeApiClient.getInstance(this).getAnnouncement(resultCallback);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The whole view tree is rebuilt from the layout, so the background, banner, version label
        // and loader are set up again; unlike onCreate, no test-API suffix is added.
        setContentView(R.layout.activity_splash);

        try{
            Drawable d = ContextCompat.getDrawable(this, R.drawable.bg_splash);
            ((RelativeLayout) findViewById(R.id.splashBG)).setBackground(d);
        } catch (Exception ignored) {
            // Do nothing, the background stays unset
        } catch (OutOfMemoryError ignored) {
            // Do nothing, the background stays unset
        }

        setupAppInfo((LinearLayout)findViewById(R.id.linearLayout1));

        hideActionBar();

        String versionName = AppUtils.getVersionName(this);

        JTextView txtVer = (JTextView) findViewById(R.id.txtVer);
        if (versionName.trim().length() > 0) {
            txtVer.setText(getResources().getString(R.string.babe_version) + " " + versionName);
        }

        loadSplashImage();

        // The base is called after the rebuild, and the black status bar is reapplied afterwards.
        super.onConfigurationChanged(newConfig);
        applyStatusBarColor(Color.BLACK);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.log("appsee", "screen: Splash Screen");
        Appsee.startScreen("Splash Screen");
        applyStatusBarColor(Color.BLACK);

        // The splash screen hit is sent on every resume until a retry sets mOnResumeCalled.
        if (!mOnResumeCalled) {
            TrackerHub.sendScreenIfValid(this, "Splash screen");
        }

        AppLogger.log("SplashActivity", "onResume is called");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.log("SplashActivity", "onStart is called");

        // Trackers start on every onStart and stop in onStop.
        TrackerHub.startAll(this, "Splash screen");

        // A new start must wait for a fresh metadata parse before the gate can open.
        mIsInitDone = false;

        // The Facebook deferred link is fetched only when the inbound intent carries no app-link
        // target. When a target URL is present, the Facebook check is marked done at once, so the
        // gate does not wait for it.
        AppLinkData appLinkData = AppLinkData.createFromActivity(this);
        // Only logged; the deferred fetch below supplies the deep link instead.
        if (appLinkData != null) {
            AppLogger.log("SplashActivity", "appLinkData: " + appLinkData.toString());
        }

        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        // With an app-link target already present, the Facebook check is marked done so the gate
        // does not wait for it.
        if (targetUrl != null) {
            AppLogger.log("SplashActivity", "SplashActivity App Link Target URL: " + targetUrl.toString());
            synchronized (lock) {
                mFBAppLinkChecked = true;
            }
        } else {
            AppLogger.log("SplashActivity", "SplashActivity App Link Target URL: null");

            // The callback may run off the main thread, so the flag write is locked, and it may be
            // the last condition and so open the gate itself.
            AppLinkData.fetchDeferredAppLinkData(this,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            AppLogger.log("JFacebook", "onDeferredAppLinkDataFetched");
                            // process app link data
                            if (appLinkData != null) {
                                // A null result still marks the check done, just without a deep
                                // link.
                                mDeepLinkUri = appLinkData.getTargetUri();
                            }

                            AppLogger.log("SplashActivity", "open next page load announcement splash ready case mFBAppLinkChecked");
                            synchronized (lock) {
                                mFBAppLinkChecked = true;
                            }

                            if (onScrollStart()) {
                                if (!mOnBackPressed) {
                                    AppLogger.log("SplashActivity", "open next page load announcement case 3");
                                    onScrollThresholdPassed();
                                }
                            }
                        }
                    }
            );
        }

        registerAttribution();
    }

    /**
     * Register the conversion listener on AppsFlyer, with a 15 second fallback
     */
    private void registerAttribution() {
        // Created on the main thread in onStart, so the fallback runs on the main looper.
        final Handler lHandler = new Handler();
        lHandler.postDelayed(new Runnable() {
            public void run() {
                // Fallback: if AppsFlyer has not delivered conversion data within 15000 ms, the
                // check is marked done anyway so startup never waits longer on it.
                if (!mAFAppLinkChecked) {
                    AppLogger.log("SplashActivity", "open next page load announcement splash ready case mAFAppLinkChecked");
                    synchronized (lock) {
                        mAFAppLinkChecked = true;
                    }

                    if (onScrollStart()) {
                        if (!mOnBackPressed) {
                            AppLogger.log("SplashActivity", "open next page load announcement case 4");
                            onScrollThresholdPassed();
                        }
                    }
                }
            }
        }, 15000);

        // Only conversion data marks the AppsFlyer check done; the failure callbacks just log, so
        // after a failure the 15 second fallback is what releases the gate.
        AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                for (String jAttrName : map.keySet()) {
                    AppLogger.log("JAppsFlyer", String.format("onInstallConversionDataLoaded -> Key = %s , Value= %s", jAttrName, map.get(jAttrName)));
                }

                // handle attribution data
                AppsFlyerDeepLinkHandler.handleAttribution(SplashActivity.this, map);

                AppLogger.log("SplashActivity", "open next page load announcement splash ready case mAFAppLinkChecked");
                synchronized (lock) {
                    mAFAppLinkChecked = true;
                }

                if (onScrollStart()) {
                    if (!mOnBackPressed) {
                        AppLogger.log("SplashActivity", "open next page load announcement case 5");
                        onScrollThresholdPassed();
                    }
                }
            }

            @Override
            public void onInstallConversionFailure(String s) {
                AppLogger.log("JAppsFlyer", String.format("onInstallConversionFailure = %s", s));
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                for (String jAttrName : map.keySet()) {
                    AppLogger.log("JAppsFlyer", String.format("onAppOpenAttribution -> Key = %s , Value= %s", jAttrName, map.get(jAttrName)));
                }
            }

            @Override
            public void onAttributionFailure(String s) {
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerHub.stopAll(this);
    }

    /**
     * The flag is raised after the base call and before finish, so the timers and pending
     * callbacks stop advancing startup.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mOnBackPressed = true;
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, including when focus returns after the error dialog closes, so
        // the manifest request and everything chained after it start again each time.
        if (hasFocus) {
            AppLogger.log("SplashActivity", "onWindowFocusChanged has focus true");

            // Post a runnable through the handler to perform the delayed action in 100 milliseconds
            final Handler handler = new Handler();
            // The manifest is requested 100 ms after focus arrives, posted on the main thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The loader reports to manifestListener using the stored manifest URL and the
                    // app's request headers.
                    LocaleLoader localeLoader = new LocaleLoader(Managers.getPrefManager().getManifestUrl(SplashActivity.this),
                            manifestListener,
                            BabeRequestFactory.getInstance().getRequestHeaders(getBaseContext()),
                            getBaseContext());

                    // A reload happens when the app version changed or the intent carries the
                    // edition-change extra with any value. An extra set to false still reloads,
                    // but leaves mAppReloadDone false and requests the manifest with false.
                    if (mEditionChange || (getIntent() != null && getIntent().hasExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange"))) {
                        mAppReloadDone = mEditionChange || getIntent().getBooleanExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", false);
                        Managers.reinit(getApplicationContext());
                        Managers.getSettingsManager().loadCategories();
                        CommentStore.getInstance(getApplicationContext()).purgeOldRecords();
                        // Empties the cached recommendation list so no content from the old
                        // edition appears.
                        AppUtils.saveToFile(SplashActivity.this, "recommended_content_list.json", "");
                        TrackerHub.resetActionLogger(getApplicationContext());

                        // The same flag that set mAppReloadDone is passed to requestManifest.
                        localeLoader.requestManifest(mEditionChange || getIntent().getBooleanExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", false));
                    } else {
                        localeLoader.requestManifest(false);
                    }
                }
            }, 100L);
        }
    }

    /**
     * Start the loading animation
     */
    private void loadSplashImage() {
        // The layout may not contain imgLoading, so the animation starts only when it is found.
        ImageView progressBar = ((ImageView) findViewById(R.id.imgLoading));
        if (progressBar != null) {
            PopupHelper.startLoadingAnimation(this, progressBar);
        }
    }

    /**
     * Opens the main screen, or shows an error when no categories are available
     */
    private void onArticleEnd() {
        // Without a deep link, at least one stored category is required: none shows the
        // no-connection error when offline, otherwise the unknown error. With a deep link the main
        // screen opens regardless of categories.
        TrackerHub.resetActionLogger(getApplicationContext());
        TrackerHub.sendActionLog(this);

        if (mDeepLinkUri == null) {
            if (Managers.getSettingsManager().getCategories().size() <= 0) {
                if (!AppUtils.isNetworkConnected(this)) {
                    showErrorRes(R.string.txt_err_no_connection);
                } else {
                    showErrorRes(R.string.txt_err_unknown);
                }
            } else {
                TrackerHub.logFbEvent(this, com.facebook.appevents.AppEventsConstants.EVENT_NAME_ACTIVATED_APP);

                // Set before the activity starts so that a later timer or callback cannot launch
                // it a second time.
                mAppEntered = true;

                // Start the next activity
                Intent intent = new Intent(this, MainActivity.class);

                // The edition-change flag (default false) and any article and locale extras are
                // passed on to MainActivity.
                intent.putExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", getIntent().getBooleanExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", false));

                if (getIntent().hasExtra("article")) {
                    intent.putExtra("article", getIntent().getStringExtra("article"));
                    intent.putExtra("locale", getIntent().getStringExtra("locale"));
                }
                startActivity(intent);
                finish();
            }
        } else {
            mAppEntered = true;
            // Start the next activity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", getIntent().getBooleanExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", false));
            if (mDeepLinkUri != null) {
                intent.setAction(Intent.ACTION_VIEW);
                // The deep-link URI becomes the VIEW intent's data for MainActivity.
                intent.setData(mDeepLinkUri);
                intent.putExtras(new Bundle());
            }

            if (getIntent().hasExtra("article")) {
                intent.putExtra("article", getIntent().getStringExtra("article"));
                intent.putExtra("locale", getIntent().getStringExtra("locale"));
            }
            startActivity(intent);
            finish();
        }
    }

    private void getLastActionIndex() {
        // Retry handler: it marks the retry so onResume stops sending screen hits, and for
        // returning users it marks the AppsFlyer check done so the gate need not wait 15 seconds.
        // The loading itself restarts from onWindowFocusChanged once the dialog closes.
        mOnResumeCalled = true;

        if (mAppSettings.getOpenCounter() > 0) {
            mAFAppLinkChecked = true;
        }

        onResume();
    }

    /**
     * Schedules the announcement load and the splash timeout
     */
    private void scheduleTimers(int aOpenDelay, int aMaxDelay) {
        // Both timers start when the category request is issued in onHalfRead.
        scheduleOpenAfterDelay(aOpenDelay);
        scheduleSplashMax(aMaxDelay);
    }

    /**
     * Loads the announcement after the delay when the splash is ready
     */
    private void scheduleOpenAfterDelay(int aDelay) {
        // The task runs on the Timer's own thread, so onScrollThresholdPassed can start from
        // there. It fires once and does nothing if the gate is still closed, leaving the other
        // triggers to continue.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                if (onScrollStart()) {
                    if (!mOnBackPressed) {
                        AppLogger.log("SplashActivity", "running timer task");
                        cancel(); // Cancel this task

                        if (!mOnBackPressed) {
                            AppLogger.log("SplashActivity", "open next page load announcement case 2");
                            onScrollThresholdPassed();
                        }
                    }
                }
            }
        }, aDelay);
    }

    private void scheduleSplashMax(int aMaxDelay) {
        // After the delay, a user whose open counter is above 0 gets in even if loading is
        // unfinished: the pending requests are cancelled and onArticleEnd runs on the UI thread.
        // This is skipped while an error dialog shows, after a forced reload or after back; a user
        // with counter 0 always waits for the full chain.
        Timer lSplashTimer = new Timer();
        lSplashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLogger.log("SplashActivity", "splashMax 1");
                if (!mIsErrorDialogShowing && !mAppReloadDone && !mOnBackPressed) {
                    if (mAppSettings.getOpenCounter() > 0) {
                        AppLogger.log("SplashActivity", "splashMax 2");
                        if (mCallAnn != null) {
                            mCallAnn.cancel();
                            mCallAnn = null;
                        }

                        if (mCallNews != null) {
                            mCallNews.cancel();
                            mCallNews = null;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mAppEntered) {
                                    if (!mOnBackPressed) {
                                        AppLogger.log("SplashActivity", "open next page case 2");
                                        onArticleEnd();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }, aMaxDelay);
    }

    /**
     * Returns whether prefs report the disabled flag, and in that case also logs a "Preload" event
     * with an empty parameter and a "First Start" action through TrackerHub.
     */
    private boolean handleLoginResult() {
        boolean isPreloaded = false;
        AppLogger.log("SplashActivity", "Checking preload. Brand: " + Build.BRAND.toUpperCase());
        AppLogger.log("SplashActivity", "Checking preload. Model: " + Build.MODEL.toUpperCase());
        if (Managers.getPrefManager().isDisabled()) {
            AppLogger.log("SplashActivity", "Preload checked, hit GA and Flurry");
            Map<String, String> lParam = new HashMap<>();
            lParam.put("Preload", "");
            TrackerHub.logFlurryEventWithParams("Preload", lParam);

            TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaPreloadAct, "First Start", "");

            isPreloaded = true;
        } else {
            AppLogger.log("SplashActivity", "Preload checked before or not set");
        }
        return isPreloaded;
    }

    private void showErrorMessage(final String aMessage) {
        // Callers run on OkHttp, Timer, AsyncTask and SDK threads, so the dialog is always opened
        // on the UI thread with the message in its args.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle lArgs = new Bundle();
                lArgs.putString("message", aMessage);
                mIsErrorDialogShowing = true;
                openDialog(0, lArgs);
            }
        });
    }

    private void showErrorRes(final int aTextRes) {
        showErrorMessage(getResources().getString(aTextRes));
    }

    /**
     * Only id 0 builds a dialog (error text plus retry and cancel); any other id returns null.
     * Each button finds its dialog through the clicked view's tag.
     */
    @Override
    protected Dialog createDialog(final int aId, final Bundle aArgs) {
        Dialog dialog = null;
        switch (aId) {
            case 0:
                dialog = PopupHelper.showConfirmDialog(this, getString(R.string.txt_error), aArgs.getString("message"),
                        getString(R.string.action_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Dialog dialog = (Dialog) v.getTag();
                                dialog.dismiss();
                                // Retry clears the dialog flag before getLastActionIndex; the
                                // focus regained after dismiss triggers the new manifest request.
                                mIsErrorDialogShowing = false;

                                getLastActionIndex();
                            }
                        }, getString(R.string.action_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Dialog dialog = (Dialog) v.getTag();
                                dialog.dismiss();
                                mIsErrorDialogShowing = false;
                                // Cancel closes the splash without opening the main screen.
                                SplashActivity.this.finish();
                            }
                        });
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending requests are cancelled so their callbacks do not try to show dialogs on a
        // destroyed activity.
        if (mCallAnn != null) {
            mCallAnn.cancel();
            mCallAnn = null;
        }

        if (mCallNews != null) {
            mCallNews.cancel();
            mCallNews = null;
        }
    }


    /**
     * Clears the order preference when it doesn't match the new category list
     */
    private void checkOrderPreference(List<Category> aCategories) {
        // Counts the categories of type 0 whose id is not 3 and drops the saved order when its
        // length differs. For example, types [0, 0, 1, 0] with ids [1, 3, 4, 5] count 2 (ids 1 and
        // 5), so a saved order of length 3 is cleared. A null list skips the count and the widget
        // broadcast.
        if(aCategories!=null){
            int itemcategory = 0;
            for (int i = 0; i < aCategories.size(); i++) {
                if (aCategories.get(i).getType()==0 && aCategories.get(i).getId() != 3) {
                    itemcategory++;
                }
            }
            if (mAppSettings.getCategoryOrder() != null && itemcategory != mAppSettings.getCategoryOrder().length) {
                AppLogger.log("SplashActivity", "clear order preference: "+itemcategory+"!= "+mAppSettings.getCategoryOrder().length);
                mAppSettings.clearCategoryOrder();
            }
            // Notify the widget about an edition change
            if(getIntent().getBooleanExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange",false)){
                sendBroadcast(new Intent("id.co.quavinia.ui.receiver.JWidgetProvider.onEditionChanged"));
            }
        }
    }


    /**
     * Picks the edition once the manifest is ready; every branch that settles an edition ends in
     * onHalfRead.
     */
    private final ManifestCallback manifestListener = new ManifestCallback() {
        @Override
        public void onLocalesAvailable(LocaleLoader loader, int index) {
            AppLogger.log("SplashActivity", "Manifest is ready!");

            int countryNum = 0;
            int languageNum = 0;

            CountriesResponse manifest = UrlManager.getManifest(SplashActivity.this);

            // Languages are counted only when there is exactly one country; with several countries
            // languageNum stays 0.
            countryNum = manifest.getCountries().length;

            if (countryNum == 1) {
                languageNum = manifest.getCountries()[0].getLanguages().length;
            }

            AppLogger.log("MyLocation", "number of country: " + countryNum);
            AppLogger.log("MyLocation", "number of language: " + languageNum);

            AppLogger.log("MyLocation", "LanguageManager.isSelectedLanguageAvailable(SplashActivity.this) : " + LanguagePrefs.hasSelectedCountry(SplashActivity.this));

            // A user with a stored country and language keeps them; if login data exists without a
            // token, the login is saved again before loading continues.
            if (!CountryPrefs.getSelectedCountryId(SplashActivity.this).equals("") &&
                    LanguagePrefs.hasSelectedCountry(SplashActivity.this)) {
                // This is for user that already used the app before

                if (mAppSettings.getLoginData() != null && !mAppSettings.hasToken()) {
                    // Update Token
                    mAppSettings.saveLoginUser(mAppSettings.getLoginData());
                }

                onHalfRead();
            } else if (countryNum > 1 || languageNum > 1) {
                // This is for user using the app multiple language or country for the first time

                if (mAppSettings.getOpenCounter() <= 1 ||
                        !(mEditionChange &&
                                (LanguagePrefs.getAppLanguage(SplashActivity.this).equals("") || LanguagePrefs.getAppLanguage(SplashActivity.this).equals("id"))
                        )
                        ) {
                    // If the user is using the app for the first time
                    // or the user not changing the version from non indonesia to indonesia version

                    String lCountryCode = AppUtils.getCountryCode(SplashActivity.this);

                    for (int i = 0; i < manifest.getCountries().length; i++) {
                        // A null device country code skips matching and falls through to the first
                        // manifest country.
                        if (lCountryCode == null) {
                            break;
                        } else {
                            // Country codes match ignoring case, and the matched country's first
                            // language sets both the locale id and the app language.
                            if (lCountryCode.equalsIgnoreCase(manifest.getCountries()[i].getCode())) {
                                AppLogger.log("MyLocation", "Edition selected based on country detected!");
                                CountryPrefs.setSelectedCountryId(SplashActivity.this, manifest.getCountries()[i].getCode());
                                LocalePrefs.setLocaleId(SplashActivity.this, manifest.getCountries()[i].getLanguages()[0].getLocaleId());
                                LanguagePrefs.setAppLanguage(SplashActivity.this, manifest.getCountries()[i].getLanguages()[0].getCode());

                                onHalfRead();

                                // Returns so the fallback below does not overwrite the matched
                                // edition or call onHalfRead twice.
                                return;
                            }
                        }
                    }

                    // No country matched, select the first edition
                    CountryPrefs.setSelectedCountryId(SplashActivity.this, manifest.getCountries()[0].getCode());
                    LocalePrefs.setLocaleId(SplashActivity.this, manifest.getCountries()[0].getLanguages()[0].getLocaleId());
                    LanguagePrefs.setAppLanguage(SplashActivity.this, manifest.getCountries()[0].getLanguages()[0].getCode());

                    onHalfRead();

                } else {
                    // Else for previous Non Indonesia user where mJustUpdated == true, to show the Indonesia edition page
                    LanguagePrefs.setAppLanguage(SplashActivity.this, "in");

                    onHalfRead();
                }
            } else /* countryNum <= 1 && languageNum <= 1 */ {
                // This is for user using the app for the first time
                CountryPrefs.setSelectedCountryId(SplashActivity.this, manifest.getCountries()[0].getCode());
                LocalePrefs.setLocaleId(SplashActivity.this, manifest.getCountries()[0].getLanguages()[0].getLocaleId());
                LanguagePrefs.setAppLanguage(SplashActivity.this, manifest.getCountries()[0].getLanguages()[0].getCode());

                onHalfRead();
            }
        }

        @Override
        public void onLocaleError(final LocaleLoader loader, final ResultCode aCode) {
            // Each manifest error code maps to its own dialog message; any unlisted code gets the
            // unknown-error text.
            switch (aCode) {
                case KErrNotFound:
                    showErrorRes(R.string.txt_load_err_response_null);
                    break;
                case KErrHostUnreach:
                    showErrorRes(R.string.txt_load_err_server_unreachablel);
                    break;
                case KErrCouldNotConnect:
                    showErrorRes(R.string.txt_load_err_server_under_maintenance);
                    break;
                default:
                    showErrorRes(R.string.txt_load_err_unknown);
                    break;
            }
        }
    };


}
