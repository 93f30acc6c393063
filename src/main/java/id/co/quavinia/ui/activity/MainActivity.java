/*
 * Hosts the main screen: a bottom row of five tabs that swap fragments into one content area, a
 * navigation drawer, toolbar actions for search and an optional interstitial ad, and dialogs for
 * exiting, rating and apologising. onCreate sends the launch intent to detail or list screens when
 * it came from a notification or deep link. It then uses the stored open counter and version
 * checks to decide whether to show login, the edition picker, update and what's-new screens, or
 * the rating prompt. Tab switching goes through showTab, which both the tab click listeners and
 * the locator broadcast receiver reach. Edition and settings changes restart the app through
 * changeEdition and restartIfSettingsChanged, and a JSON file of exit articles is written after
 * loading and read back when the exit dialog is built.
 */
package id.co.quavinia.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsee.Appsee;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.moe.pushlibrary.models.InAppMessage;

import id.co.a.a.logging.LogTracker;
import id.co.talmetec.event.payload.Property;
import id.co.talrolor.core.edition.CountryPrefs;
import id.co.talrolor.core.edition.LanguagePrefs;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.net.model.Country;
import id.co.talrolor.net.model.Language;
import id.co.a.a.http.HttpRequest;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Announcement;
import id.co.quavinia.core.BabeApplication;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.ContentListManager;
import id.co.quavinia.core.ContentManager2;
import id.co.quavinia.core.callback.ContentCallback;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.ui.component.ExitArticleItemGridView;
import id.co.quavinia.ui.component.StarsView;
import id.co.quavinia.ui.fragment.BaseFragment;
import id.co.quavinia.ui.fragment.CategoryFragment;
import id.co.quavinia.ui.fragment.CategorySelectFirstFragment;
import id.co.quavinia.ui.fragment.ExtraMenuFragment;
import id.co.quavinia.ui.fragment.HomeFragment;
import id.co.quavinia.ui.fragment.LeftNavigationFragment;
import id.co.quavinia.ui.fragment.SocialFragment;
import id.co.quavinia.ui.fragment.TrendingTopicFragment;
import id.co.quavinia.ui.receiver.MoEngagePushReceiver;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.DeepLinkHandler;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.LoginHelper;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.SessionManager;
import id.co.quavinia.util.TrackerHub;

import java.io.File;
import java.io.FilenameFilter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

/**
 * Also acts as the in-app message listener registered in onCreate; showInAppMessage decides
 * whether a campaign message becomes a login screen or is left to the library.
 */
public class MainActivity extends BaseThemeActivity implements com.moengage.inapp.InAppManager.InAppMessageListener {

    /**
     * Dialog ids passed to openDialog and matched in createDialog; the three values must stay
     * distinct because createDialog picks its branch by equality and returns null for any other
     * id.
     */
    private final int exitDialogId = 10;

    private final int ratingDialogId = 11;

    private final int apologyDialogId = 12;

    /**
     * Read once when the activity is constructed; some methods call Managers.getPrefManager()
     * directly instead, and both are used for the open counter and review state.
     */
    private final AppSettings preferences = Managers.getPrefManager();

    private LinearLayout tabLayout;

    /**
     * Kept in step with the children of tabLayout: index i holds the section of the i-th tab view,
     * which selectTabByIndex relies on when it maps a broadcast position to both a view and a
     * section.
     */
    private List<TabSection> tabSections;

    /**
     * The tab view whose fragment is currently shown, or null before the first tab is added; its
     * tag, the tab title, is also the fragment tag, so getCurrentFragment and the replace calls
     * use it to find and swap the visible fragment.
     */
    private View currentTab;

    /**
     * Hex colour of the selected section, set in showTab and handed to the search screen through
     * an intent extra.
     */
    private String headerColor;

    private LeftNavigationFragment navigationFragment;

    /**
     * Created at most once, on the first usable app-of-the-day result; later calls only load it
     * again.
     */
    private InterstitialAd interstitialAd;

    /**
     * Newest announcement found at startup, or null; its version is compared with the last seen
     * version to choose the drawer icon.
     */
    private Announcement announcement;

    /**
     * Snapshot of the view mode and font size taken in onCreate and onPause;
     * restartIfSettingsChanged compares it with the live values on resume.
     */
    private byte savedEdition, savedLanguage;

    /**
     * Language and country pairs offered by the edition picker; selectedEditionIndex points at the
     * entry for the current app language.
     */
    private ArrayList<AbstractMap.SimpleEntry<Language, Country>> editionEntries;

    private int selectedEditionIndex = 0;

    private LayoutInflater inflater2;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays active for the whole life
     * of the activity, unlike the locator receiver.
     */
    private BroadcastReceiver notificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        com.moengage.inapp.InAppManager.getInstance().setInAppListener(this);

        // count the app open unless the activity was restarted by an edition or settings change
        if (!getIntent().getBooleanExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", false) &&
                !getIntent().getBooleanExtra("id.co.quavinia.ui.activity.MainActivity.onSettingsChange", false)) {
            preferences.incrementOpenCounter();
        }

        // Logs an activation event on every creation, including restarts after edition or settings
        // changes, unlike the open counter above.
        TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KActive, 0.0, null);


        tabLayout = (LinearLayout) findViewById(R.id.tabLayout);
        // The drawer fragment comes from the layout, so it can only be looked up after
        // setContentView; setupDrawer ties it to the DrawerLayout that onBackPressed and
        // refreshNavigation later open and close.
        navigationFragment = (LeftNavigationFragment) getSupportFragmentManager().findFragmentById(
                R.id.navigation_drawer);
        navigationFragment.setupDrawer(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // This inflater is used only for the tab views; toolbar actions are inflated through the
        // separate inflater field.
        inflater2 = LayoutInflater.from(this);

        // The intent is handled before the tabs exist; it may start a detail screen or finish this
        // activity, while initTabs still runs afterwards and shows the first tab.
        handleIntent(getIntent());
        initTabs();

        // Taking the snapshot here makes the first onResume compare against the values this
        // instance was built with, so it does not restart itself.
        saveSettingsSnapshot();
        clearArticleListCache();

        AppLogger.log("MainActivity", "open babe count: " + preferences.getOpenCounter());
        preferences.resetReviewPeriod();


        // SHOW SIGN UP FIRST
        if (!preferences.hasToken() && MoEngagePushReceiver.callback == null && preferences.getOpenCounter() == 2) {
            // Worked cases: with no token, no pending in-app callback and a counter of 2, a normal
            // launch opens the login screen, but a restart carrying either extra shows nothing at
            // all, since this inner check has no else. With a token and a counter of 2, control
            // skips the next else-if, which needs a counter of 1, and reaches the welcome and
            // review branch.
            if (!getIntent().getBooleanExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", false) &&
                    !getIntent().getBooleanExtra("id.co.quavinia.ui.activity.MainActivity.onSettingsChange", false)) {
                onHalfRead();

            }
        } else if (preferences.getOpenCounter() == 1 && !getIntent().getBooleanExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", false))

            getLastActionIndex();

        else {
            // show welcome or show review
            boolean showWelcome = preferences.checkVersionCodeFirstRun();
            boolean showPlayTutorial = preferences.shouldCheckAppVersion();

            // The two checks are independent, so handleLoginResult and showWelcomeScreen can both
            // run on the same launch; the rating prompt appears only when neither fires and the
            // review check passes.
            if (showWelcome || showPlayTutorial) {

                if (showWelcome) handleLoginResult();
                if (showPlayTutorial) showWelcomeScreen();

            } else if (preferences.checkReviewEnabled()) {

                onArticleEnd();

            }
        }


        // Starts loading content for the exit dialog right away; the dialog reads whatever the
        // cache holds when it is built.
        loadExitArticles();

        // Announcement parsing is optional: any failure, including a missing 'announcement' array,
        // leaves the field null and the drawer icon unaffected.
        try {
            String data = Announcement.loadAnnouncements(this);
            // An empty or whitespace-only result means there are no announcements, and parsing is
            // skipped.
            if (!data.trim().equals("")) {
                JSONObject jsonObject = new JSONObject(data);

                JSONArray jsonArray = jsonObject.getJSONArray("announcement");
                ArrayList<Announcement> announcement = Announcement.parseAnnouncements(jsonArray.toString());
                this.announcement = Announcement.findNewerAnnouncement(this, announcement);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any broadcast with the action below switches the drawer icon to its notification
        // variant; onScrollStart and refreshNavigation switch it back.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setHomeIcon(R.drawable.ic_system_sidebar_notif);
            }
        };

        registerReceiver(notificationReceiver, new IntentFilter("BaBeNewNotif"));
    }

    /**
     * Only opens the login activity; onCreate calls it on the second open by a user without a
     * token.
     */
    private void onHalfRead() {

        startActivity(new Intent(this,FacebookLoginActivity.class));

    }

    /**
     * Opens the rating dialog through openDialog, which leads to createDialog with ratingDialogId,
     * and marks the screen for session recording.
     */
    private void onArticleEnd() {

        openDialog(ratingDialogId);

        Appsee.startScreen("Give Rating");
        AppLogger.log("appsee","Give Rating");

    }

    /**
     * Builds the edition list and finds the entry whose language code equals the app language; if
     * several match, the last one wins, and if none matches the index stays 0. With one edition or
     * none there is nothing to choose, so no picker is shown.
     */
    private void getLastActionIndex() {

        editionEntries = LanguagePrefs.listCountries(this);

        for (int i=0;i<editionEntries.size();i++) {

            if (editionEntries.get(i).getKey().getCode().equals(LanguagePrefs.getAppLanguage(this))) selectedEditionIndex = i;

        }
        if (editionEntries.size() > 1) {

            showEditionPicker();

        }


    }

    /**
     * Re-registers the stored push id together with the user id, sets the list type to 1, shows
     * what's new and marks the review as done; onCreate runs it when the version-code first-run
     * check passes.
     */
    private void handleLoginResult() {

        // register the gcm id for the user
        Map<String, String> pms = new HashMap<>();
        pms.put("gcmid", Managers.getPrefManager().getGcmId());
        pms.put("userId", String.valueOf(Managers.getPrefManager().getUserId()));
        BabeRequestFactory fac = BabeRequestFactory.getInstance();
        fac.sendRequestDefault(new HttpRequest(1, null), 0, fac.registerGcmId(this, pms));

        Managers.getPrefManager().setListType((byte) 1);

        // whats new
        SettingsActivity.showWhatsNew(this);

        preferences.markReviewDone();

    }

    private void showWelcomeScreen() {

        AppUtils.showUpdateDialog(this);

    }

    /**
     * Loads the items of every category and ends in cacheExitArticles either way, writing an empty
     * list on error so older cached content is replaced.
     */
    private void loadExitArticles(){

        ContentListManager.getInstance().loadAllCategoryItems(this, new ContentCallback() {
            @Override
            public void onListLoaded(List<JContentItem> items) {
                AppLogger.log("MainActivity", "exit articles load success");

                cacheExitArticles(items);
            }

            @Override
            public void onSingleLoaded(ErrorCode errorCode) {
                AppLogger.log("MainActivity", "exit articles load error: " + errorCode.name());
                cacheExitArticles(new ArrayList<JContentItem>());
            }
        });
    }

    /**
     * Reads the file written by cacheExitArticles and converts each element of its 'items' array
     * with JContentItem.fromJson. Any exception or an OutOfMemoryError, including a missing file
     * or malformed JSON, returns whatever was collected so far, possibly an empty list but never
     * null.
     */
    private List<JContentItem> readCachedExitArticles(){
        List<JContentItem> cached = new ArrayList<>();
        try {
            String content = AppUtils.readFromFile(this, "exit_articles_content_list.json");

            AppLogger.log("cache", "cache content: " + content);

            JSONObject root = new JSONObject(content);
            if (root.has("items")) {

                JSONArray contentItems = root.getJSONArray("items");
                AppLogger.log("cache", "cache content size: " + contentItems.length());

                for(int i = 0; i < contentItems.length(); i++){
                    JSONObject item = contentItems.getJSONObject(i);

                    // Entries that fromJson cannot build come back as null and are skipped, so one
                    // bad entry does not drop the rest.
                    JContentItem itemObj = JContentItem.fromJson(item);
                    if(itemObj != null)
                        cached.add(itemObj);
                }
            }

        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return cached;
    }

    /**
     * Builds by hand the same envelope readCachedExitArticles expects, with status fields and an
     * 'items' array, then saves it. Example: items of types 2, -1 and 5 give '[' plus the first
     * item's JSON, the -1 item skipped, then ',' plus the third item's JSON, then ']'. A failure
     * while building the string, including running out of memory on a large list, is swallowed
     * before saveToFile is reached.
     */
    private void cacheExitArticles(List<JContentItem> items){
        try {
            Iterator iterator = items.iterator();

            String cached = "{\n" +
                    "  \"statusCode\": 0,\n" +
                    "  \"status\": \"OK\",\n" +
                    "  \"items\": [";

            while(iterator.hasNext()){
                JContentItem item = (JContentItem) iterator.next();

                // Filtered before the separator is added, so a skipped item never leaves a stray
                // comma.
                if (item.getContentType() == -3
                        || item.getContentType() == -1
                        || item.getContentType() == 4)
                    continue;

                // The separator goes before every element but the first one written.
                cached+= (cached.endsWith("[") ? "" : ",");
                cached+=JContentItem.toJson(item);
            }

            // Closing the array and object here keeps the text well formed even when every item
            // was skipped, which gives an empty 'items' array.
            cached+="]\n}";

            AppUtils.saveToFile(this, "exit_articles_content_list.json", cached);

        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the five tabs in a fixed order, which sets the indices used by the locator broadcast: 0
     * is home, 1 category, 2 social, 3 trending and 4 extra. Adding the first tab also shows it.
     */
    private void initTabs() {
        tabSections = new ArrayList<>();
        addTab(getString(R.string.tab_title_home), R.drawable.tab_icon_home, TabSection.HOME);
        addTab(getString(R.string.tab_title_kategori), R.drawable.tab_icon_category, TabSection.CATEGORY);
        addTab(getString(R.string.tab_title_sosial), R.drawable.tab_icon_social, TabSection.SOCIAL);
        addTab(getString(R.string.tab_title_trending), R.drawable.tab_icon_trending, TabSection.TRENDING);
        addTab(getString(R.string.tab_title_ekstra), R.drawable.tab_icon_ekstra, TabSection.EXTRA);


    }

    /**
     * Asks for the app-of-the-day ad only when the Facebook app package is installed and the
     * setting is on; the search action is added in every case.
     */
    @Override
    protected void setupContent() {
        if (AppUtils.isPackageInstalled(this, "com.facebook.katana")) {

            if (new AppSettings(this).isAppOfTheDayEnabled()) loadAdsContent();
        }

        LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.action_search, null);
        mainLayout.setOnClickListener(searchClickListener);
        addActionView(mainLayout);

    }

    private void loadAdsContent() {

        // The callback can arrive after the activity has gone, hence the alive check; only the
        // first ad entry is used, and an error or an empty list shows nothing.
        Managers.getArticleManager().fetchMostDownloaded(new ContentManager2.AdsCallback() {
            @Override
            public void onResult(ErrorCode errorCode, List<JAdsContent> data) {

                if (PopupHelper.isActivityAlive(MainActivity.this)) {
                    if (errorCode == ErrorCode.EErrNone && data.size() > 0) {
                        showInterstitialAd(data.get(0));
                    }
                }

            }
        });

    }

    /**
     * Reads the placement id from the ad entry and creates the interstitial only on the first call
     * with a non-empty id; its listener manages a toolbar gift button tied to the ad's state. The
     * final loadAd runs whenever an ad object exists, so a later call loads the ad created first,
     * with that first placement id.
     */
    private void showInterstitialAd(final JAdsContent adsContent) {

        String PLACEMENT_ID = adsContent.getAdsAttribute().getDesc().getUnitId();

        // A null or empty placement id leaves the field null on the first call, so nothing is
        // loaded.
        if (interstitialAd == null && PLACEMENT_ID != null && !PLACEMENT_ID.isEmpty()) {

            interstitialAd = new InterstitialAd(this, PLACEMENT_ID);

            interstitialAd.setAdListener(new InterstitialAdListener() {

                // Id of the gift view currently in the toolbar, or -1 when none is shown;
                // removeAdActionView sets it back to -1, so removing twice does nothing.
                private Integer actionViewId = -1;

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                    // Interstitial ad displayed callback

                    if (PopupHelper.isActivityAlive(MainActivity.this)) {

                        Map<String, String> map = new HashMap<>();
                        // The placement id is cut after its last underscore: 'a_b_c' gives 'c',
                        // and an id with no underscore is kept whole because lastIndexOf returns
                        // -1 and the substring starts at 0.
                        map.put("item", Property.toArrayJson(new String[]{
                                Property.toObjectJson(new Property[]{
                                        new Property("id", ad.getPlacementId().substring(ad.getPlacementId().lastIndexOf("_") + 1)),
                                        new Property("type", String.valueOf(adsContent.getContentType())),
                                        new Property("cid", ""),
                                        new Property("pid", ""),
                                        new Property("label", adsContent.getAnalytics().getLabels()),
                                        new Property("pos", adsContent.getAdsAttribute().getPosition())})
                        }));
                        map.put("type", "");
                        map.put("loc", "appoftheday");
                        map.put("pos", "");
                        map.put("data", "[]");
                        // Logged only while the activity is alive; 'item' is a one-element JSON
                        // array describing the ad by id, type, labels and position, and the other
                        // fields are blank.
                        TrackerHub.logEvent2(MainActivity.this, TrackerHub.AnalyticsEvent.KShow, 0.0, map);
                    }

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                    // Interstitial dismissed callback

                    if (PopupHelper.isActivityAlive(MainActivity.this)) {

                        removeAdActionView();
                        // After the ad is dismissed the button is removed and a fresh ad is
                        // requested; onAdLoaded adds a new button once that ad is ready.
                        interstitialAd.loadAd();

                    }


                }

                // On an error the button is removed and nothing is retried here.
                @Override
                public void onError(Ad ad, AdError adError) {

                    // Ad error callback
                    removeAdActionView();

                }

                @Override
                public void onAdLoaded(Ad ad) {

                    // The button is added only after the ad has loaded, so tapping it always has
                    // an ad to show.
                    if (PopupHelper.isActivityAlive(MainActivity.this)) {

                        // Interstitial ad is loaded and ready to be displayed
                        LinearLayout actionLayout = (LinearLayout) inflater.inflate(R.layout.action_gift, null);
                        actionLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                interstitialAd.show();

                            }
                        });
                        // The id of the inflated layout's root view is what removeActionView later
                        // uses to find the view.
                        actionViewId = actionLayout.getId();
                        addActionView(actionLayout);

                    }


                }

                @Override
                public void onAdClicked(Ad ad) {

                    if (PopupHelper.isActivityAlive(MainActivity.this)) {

                        // Ad clicked callback
                        Map<String, String> map = new HashMap<>();
                        // Same payload as the display event, logged under the click event instead.
                        map.put("item", Property.toArrayJson(new String[]{
                                Property.toObjectJson(new Property[]{
                                        new Property("id", ad.getPlacementId().substring(ad.getPlacementId().lastIndexOf("_") + 1)),
                                        new Property("type", String.valueOf(adsContent.getContentType())),
                                        new Property("cid", ""),
                                        new Property("pid", ""),
                                        new Property("label", adsContent.getAnalytics().getLabels()),
                                        new Property("pos", adsContent.getAdsAttribute().getPosition())})
                        }));
                        map.put("type", "");
                        map.put("loc", "appoftheday");
                        map.put("pos", "");
                        map.put("data", "[]");
                        TrackerHub.logEvent2(MainActivity.this, TrackerHub.AnalyticsEvent.KClick, 0.0, map);
                    }


                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                private void removeAdActionView() {

                    if (PopupHelper.isActivityAlive(MainActivity.this)) {
                        if (actionViewId != -1) {
                            removeActionView(actionViewId);
                            actionViewId = -1;
                        }
                    }


                }
            });
        }


        if (interstitialAd != null) {
            interstitialAd.loadAd();
        }


    }

    /**
     * Inflates one bottom tab and gives it an equal share of the row through width 0 and weight 1.
     * Icon and title are tinted white when selected and grey otherwise. The title also becomes the
     * view tag, which showTab and the fragment manager use to tell tabs apart, so two tabs with
     * the same title would count as one.
     */
    private void addTab(String text, int iconResId, TabSection section) {
        View view = inflater2.inflate(R.layout.tab_bottom, null, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        view.setLayoutParams(params);

        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        imgIcon.setImageResource(iconResId);
        PopupHelper.setTintedSelectorImage(this, imgIcon, iconResId, 0xAACECECE);

        TextView textView = (TextView) view.findViewById(R.id.txtTitle);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        }, new int[]{
                0xffffffff,
                0xAACECECE
        }));

        view.setTag(text);
        tabLayout.addView(view);
        // The home tab's listener carries HOME_NO_RELOAD rather than HOME; showTab has no case for
        // it and takes its default branch, which passes false to HomeFragment.newInstance, while
        // the first display through showTabContent with HOME passes true.
        if (section == TabSection.HOME) {
            TabClickListener tabClickListener = new TabClickListener(TabSection.HOME_NO_RELOAD);
            view.setOnClickListener(tabClickListener);
        } else {
            view.setOnClickListener(new TabClickListener(section));
        }
        // Only the first tab added is shown right away, which makes home the starting tab.
        if (tabLayout.getChildCount() == 1) {
            showTabContent(view, section);
        }
        // Appended after the view is added, keeping tabSections in step with tabLayout's children.
        tabSections.add(section);
    }


    /**
     * The toolbar home button opens the drawer and marks any newer announcement as seen; errors
     * there are logged and ignored.
     */
    @Override
    void onHomeClicked(View clickedView) {


        try {
            refreshNavigation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a tab index to its view and its section; the caller must check the index against both
     * lists first, as locatorReceiver does.
     */
    private void selectTabByIndex(int tabPos,int innerPos,boolean lastPos){

        View tabView = tabLayout.getChildAt(tabPos);
        TabSection section = tabSections.get(tabPos);
        showTab(tabView,section,innerPos,lastPos);

    }

    /**
     * Compares the chosen tab's tag with the current tab's tag. When they differ, it moves the
     * selected state to the new tab, removes the old fragment, builds the new section's fragment,
     * logs a navigation event and replaces the content under the new tag. When the same tab is
     * chosen again nothing is rebuilt; if lastPos is set, innerPos is broadcast instead so the
     * visible fragment can move to that inner position.
     */
    private void showTab(final View tabView, TabSection section, int innerPos, boolean lastPos) {
        String tag = "";
        if (currentTab != null) {
            tag = currentTab.getTag().toString();
        }
        // On the first call currentTab is null and the tag is empty, so any tab with a non-empty
        // title gets shown.
        if (!tag.equals(tabView.getTag().toString())) {

            // Child 0 is the icon and child 1 the title, as set up in addTab; setSelected drives
            // the colour state lists applied there.
            if (currentTab != null) {
                ((LinearLayout) currentTab).getChildAt(1).setSelected(false);
                ((LinearLayout) currentTab).getChildAt(0).setSelected(false);
            }
            ((LinearLayout) tabView).getChildAt(0).setSelected(true);
            ((LinearLayout) tabView).getChildAt(1).setSelected(true);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Must be read before currentTab changes, since the lookup goes by the current tab's
            // tag.
            Fragment fr = getCurrentFragment();
            if (fr != null) {
                fragmentTransaction.remove(fr);
            }

            BaseFragment fragment;
            String label = "Home";

            // Blank property value for logging on every GA
            Map<String, String> map = new HashMap<>();
            map.put("item", "[]");
            map.put("type", "");
            map.put("pos", "");
            map.put("data", "[]");

            switch (section) {
                case HOME:
                    headerColor = "#FF9800";
                    map.put("loc", "section:home");
                    // lastPos chooses where the inner position comes from: innerPos when the call
                    // comes from the locator broadcast, otherwise the byte extra in the launch
                    // intent, defaulting to 0. Example: while another tab is showing, a broadcast
                    // target '0:2' opens home at inner position 2.
                    fragment = lastPos ? HomeFragment.newInstance(true,(byte) innerPos) : HomeFragment.newInstance(true,
                            getIntent().getByteExtra("id.co.quavinia.ui.fragment.HomeFragment.INTENT_EXTRA_TAB_POSITION",(byte) 0 ));

                    break;

                case CATEGORY:
                    headerColor = "#3F51B5";
                    map.put("loc", "section:category");
                    label = "Category";
                    // isShowSelection chooses between the first-time selection screen, which
                    // reports back through categoryCallback, and the normal category list.
                    fragment = (Managers.getPrefManager().isShowSelection() ? CategorySelectFirstFragment.newInstance(categoryCallback)
                            : CategoryFragment.newInstance());
                    break;
                case SOCIAL:
                    headerColor = "#22B473";
                    map.put("loc", "section:social");
                    label = "Social";
                    // SocialFragment gets innerPos directly, and that is 0 on a tap because
                    // showTabContent always passes 0.
                    fragment = SocialFragment.newInstance(innerPos);
                    break;
                case TRENDING:
                    headerColor = "#FF5722";
                    map.put("loc", "section:trending");
                    label = "Trending";
                    fragment = TrendingTopicFragment.newInstance();
                    break;
                case EXTRA:
                    headerColor = "#B30B99";
                    map.put("loc", "section:extra");
                    label = "Extra";
                    fragment = ExtraMenuFragment.newInstance();
                    break;
                // Reached by HOME_NO_RELOAD, the section carried by the home tab's click listener.
                default:
                    headerColor = "#FF9800";
                    map.put("loc", "section:home");
                    fragment = lastPos ? HomeFragment.newInstance(false,(byte) innerPos) : HomeFragment.newInstance(false,
                            getIntent().getByteExtra("id.co.quavinia.ui.fragment.HomeFragment.INTENT_EXTRA_TAB_POSITION",(byte) 0 ));
            }
            TrackerHub.logEvent2(MainActivity.this, TrackerHub.AnalyticsEvent.KNav, 0.0, map);
            TrackerHub.logGaEventWithLabel(MainActivity.this, TrackerHub.GaAction.KGaHomeAct, "Select Bottom Navigation", label);

            // The tab title becomes the fragment tag, which is how getCurrentFragment finds this
            // fragment later.
            fragmentTransaction.replace(R.id.fragmentContent, fragment, tabView.getTag().toString());
            // commitAllowingStateLoss lets the switch go ahead even after the activity's state has
            // been saved, at the cost of that change possibly being absent from the saved state.
            fragmentTransaction.commitAllowingStateLoss();


            // Updated only after a real switch; choosing the same tab again keeps currentTab as it
            // is.
            currentTab = tabView;
        }else{

            // Only the locator path sets lastPos, so tapping the tab that is already shown does
            // nothing.
            if(lastPos) {
                Intent intent = new Intent();
                intent.setAction("id.co.quavinia.broadcastlocatorchild");
                intent.putExtra("child_target", innerPos);
                sendBroadcast(intent);
            }

        }
    }

    private void showTabContent(final View tabView, TabSection section) {

        showTab(tabView,section, 0, false);

    }

    /**
     * Returns null before any tab has been shown.
     */
    private Fragment getCurrentFragment() {
        return currentTab == null ? null : getSupportFragmentManager().findFragmentByTag(currentTab.getTag().toString());
    }

    /**
     * HOME_NO_RELOAD is used only by the home tab's listener and falls to the default case in
     * showTab.
     */
    private enum TabSection {
        HOME,
        HOME_NO_RELOAD,
        CATEGORY,
        SOCIAL,
        TRENDING,
        EXTRA
    }

    /**
     * Each tab view gets its own listener holding its section; clicks always show inner position
     * 0.
     */
    private class TabClickListener implements View.OnClickListener {


        private final TabSection section;

        public TabClickListener(TabSection section) {
            this.section = section;
        }

        @Override
        public void onClick(View v) {
            showTabContent(v, section);
        }
    }

    /**
     * When the first-time category selection is done, swaps in the normal category list under the
     * current tab's tag so getCurrentFragment still finds it; skipped while the activity is
     * finishing.
     */
    private final CategorySelectFirstFragment.CategorySelectListener categoryCallback = new CategorySelectFirstFragment.CategorySelectListener() {

        @Override
        public void onSelectionDone() {
            if (!isFinishing()) {

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContent, CategoryFragment.newInstance(), currentTab.getTag().toString());
                transaction.commitAllowingStateLoss();

            }
        }
    };

    /**
     * Shared listener for the search action; it reacts only to the view whose id is actionSearch
     * and opens search without animation, passing the current header colour.
     */
    private final View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.actionSearch) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", headerColor);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

            }
        }
    };

    /**
     * Request 111 with result 211 carries a new edition in three string extras and triggers
     * changeEdition; any failure there is logged and ignored. 111 is the code handleIntent uses
     * when it opens a deep-linked article. Request 200 rebuilds the exit dialog's grid if that
     * dialog is showing. In every case the result is then passed on to the visible fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 111){
            if(resultCode == 211){
                try {
                    changeEdition(
                            data.getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_LOCALE_COUNTRY"),
                            data.getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_LOCALE_ID"),
                            data.getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_LOCALE_LANGUAGE")
                    );
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else if(requestCode == 200){
            // Looks up the exit dialog under its id; the grid is rebuilt only while it is on
            // screen.
            final Dialog dialog = dialogs.get(exitDialogId);
            if (dialog != null && dialog.isShowing()) {
                final ExitArticleItemGridView grid = (ExitArticleItemGridView) dialog.findViewById(R.id.gridContent);
                if (grid != null) grid.buildGrid();
            }
        }

        Fragment fragment = getCurrentFragment();
        // Only home, social and category-selection fragments receive results from here; any other
        // fragment gets nothing.
        if (fragment != null) {
            if (fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).forwardActivityResult(requestCode, resultCode, data);
            }
            if (fragment instanceof SocialFragment) {
                ((SocialFragment) fragment).forwardActivityResult(requestCode, resultCode, data);
            }
            if (fragment instanceof CategorySelectFirstFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Restarts first if the view mode or font size changed while paused; the rest of this method
     * still runs on this instance even when a restart was started. It also un-pauses the tracker
     * that the exit dialog paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        restartIfSettingsChanged();
        ((BabeApplication) getApplication()).setTrackerPaused(false);

        // The notification flag picks the icon, and an unseen newer announcement forces the
        // notification icon even when the flag is off.
        setHomeIcon(preferences.isNotifAvailable() ? R.drawable.ic_system_sidebar_notif : R.drawable.ic_system_sidebar);

        if (announcement != null && announcement.getVersionCurrent() > preferences.getNotifLastAppVersion()) {
            setHomeIcon(R.drawable.ic_system_sidebar_notif);
        }
    }

    /**
     * The locator receiver is registered here and removed in onStop, so tab-jump broadcasts only
     * act while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TrackerHub.startAll(this, "");

        registerLocatorReceiver();
    }

    /**
     * A new intent delivered to the running activity goes through the same routing as the launch
     * intent; getIntent() is not replaced, so the extras that handleIntent removes are removed
     * from the original intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerHub.stopAll(this);

        unregisterLocatorReceiver();
    }

    /**
     * Taking the snapshot on pause means a setting changed on another screen is caught when this
     * one resumes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveSettingsSnapshot();
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer if it is open; otherwise it opens the exit dialog instead of
        // leaving directly.
        if (navigationFragment.isDrawerOpen()) {
            navigationFragment.closeDrawer();
        } else {
            openDialog(exitDialogId);
        }
    }

    /**
     * Builds the dialog for one of the three ids and returns null for any other. The exit dialog
     * reads the cached exit articles at build time, so it shows whatever cacheExitArticles last
     * wrote.
     */
    @Override
    protected Dialog createDialog(int id, Bundle data) {
        Dialog dialog = null;
        if (id == exitDialogId) {

            final List<JContentItem> exitItems = readCachedExitArticles();

            dialog = PopupHelper.showExitDialog(this,
                    getString(R.string.babe_dialog_close_babe),
                    getString(R.string.babe_dialog_exit_message),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Dialog) v.getTag()).dismiss();

                            // Both exit buttons clear the pinned and hidden flags of the shown
                            // items.
                            for(JContentItem item : exitItems){
                                item.setPinned(false);
                                item.setHidden(false);
                            }

                            // Confirming exit turns ads back on before the activity finishes.
                            preferences.setAdsEnabled(true);

                            Map<String, String> map = new HashMap<>();
                            map.put("item", "[]");
                            map.put("type", "");
                            map.put("loc", "quitpopup");
                            map.put("pos", "");
                            map.put("data", "[]");

                            TrackerHub.logEvent2(MainActivity.this, TrackerHub.AnalyticsEvent.KConfirm, 0.0, map);

                            TrackerHub.logEvent2(getApplicationContext(), TrackerHub.AnalyticsEvent.KDeActive, 0.0, null);
                            // Chooses the log upload mode: a first open forces it, a second open
                            // within 86400000 ms (24 hours) of the last tracker session sends
                            // normally, and anything else uses rotation. Example: a counter of 2
                            // with the last session 30 hours ago falls to rotation.
                            if (preferences.getOpenCounter() == 1) {
                                TrackerHub.sendBabeLog(getApplicationContext(), LogTracker.sendForced);
                            } else if (preferences.getOpenCounter() == 2 && System.currentTimeMillis() - preferences.getTrackerMGLastSession() < 86400000L) {
                                TrackerHub.sendBabeLog(getApplicationContext(), LogTracker.sendNormal);
                            } else {
                                TrackerHub.sendBabeLog(getApplicationContext(), LogTracker.sendOnRotation);
                            }

                            // clear session
                            SessionManager.getInstance().clear();
                            ((BabeApplication) getApplication()).setTrackerPaused(true);

                            // Finishes only this activity; the tracker stays paused until an
                            // onResume sets it running again.
                            MainActivity.this.finish();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for(JContentItem item : exitItems){
                                item.setPinned(false);
                                item.setHidden(false);
                            }

                            Map<String, String> map = new HashMap<>();
                            map.put("item", "[]");
                            map.put("type", "");
                            map.put("loc", "quitpopup");
                            map.put("pos", "");
                            map.put("data", "[]");

                            TrackerHub.logEvent2(MainActivity.this, TrackerHub.AnalyticsEvent.KDecline, 0.0, map);
                            ((Dialog) v.getTag()).dismiss();
                        }
                    }, exitItems);
        } else if (id == ratingDialogId) {

            // Opening the rating prompt is itself logged as a navigation event before the dialog
            // is built.
            Map<String, String> map = new HashMap<>();
            map.put("item", "[]");
            map.put("type", "");
            map.put("loc", "apprating");
            map.put("pos", "");
            map.put("data", "[]");

            TrackerHub.logEvent2(MainActivity.this, TrackerHub.AnalyticsEvent.KNav, 0.0, map);


            // showReviewDialog takes a star listener followed by two button listeners: the first
            // only logs a defer event and dismisses, the second resets the review state, logs a
            // decline and dismisses.
            dialog = AppUtils.showReviewDialog(this, new StarsView.StarListener() {
                @Override
                public void onStarSelected(int star) {

                    Map<String, String> map = new HashMap<>();
                    map.put("item", "[]");
                    map.put("type", "");
                    map.put("loc", "apprating");
                    map.put("pos", "");
                    map.put("data", "[]");

                    // The chosen star count is the numeric event value here, and is also sent to
                    // the Facebook and AppsFlyer event helpers against a maximum of 5.
                    TrackerHub.logEvent2(MainActivity.this, TrackerHub.AnalyticsEvent.KRateBaBe, star, map);

                    Bundle fbBundles = new Bundle();
                    fbBundles.putInt("fb_max_rating_value", star);
                    fbBundles.putString("fb_content_type", "application");
                    fbBundles.putString("fb_content_id", "babe");
                    TrackerHub.logFbEventWithBundle(MainActivity.this, "fb_mobile_rate", fbBundles);

                    Map<String,Object> paramAppsFlyers = new HashMap<>();
                    paramAppsFlyers.put("af_rating_value",star);
                    paramAppsFlyers.put("af_content_type","application");
                    paramAppsFlyers.put("af_content_id","babe");
                    paramAppsFlyers.put("af_max_rating_value",5);

                    TrackerHub.logAppsFlyerEventWithParams(MainActivity.this,"af_rate ",paramAppsFlyers);

                    closeDialog(ratingDialogId);
                    preferences.setReviewStar(star);
                    // Ratings below 4 lead to the apology dialog; 4 or 5 open the store page and
                    // reset the review state. Example: 3 stars opens the apology dialog, and the
                    // review state is only reset once one of that dialog's buttons is pressed.
                    if (star < 4) {
                        openDialog(apologyDialogId);
                    } else {
                        AppUtils.openPlayStore(MainActivity.this);
                        preferences.resetReview();
                    }


                    TrackerHub.logGaEventWithLabel(MainActivity.this, TrackerHub.GaAction.KGaRateBabeAct, "Give Star", "" + star);

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Map<String, String> map = new HashMap<>();
                    map.put("item", "[]");
                    map.put("type", "");
                    map.put("loc", "apprating");
                    map.put("pos", "");
                    map.put("data", "[]");

                    TrackerHub.logEvent2(MainActivity.this, TrackerHub.AnalyticsEvent.KDefer, 0.0, map);

                    ((Dialog) v.getTag()).dismiss();

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Managers.getPrefManager().resetReview();

                    Map<String, String> map = new HashMap<>();
                    map.put("item", "[]");
                    map.put("type", "");
                    map.put("loc", "apprating");
                    map.put("pos", "");
                    map.put("data", "[]");

                    TrackerHub.logEvent2(MainActivity.this, TrackerHub.AnalyticsEvent.KDecline, 0.0, map);

                    ((Dialog) v.getTag()).dismiss();

                }
            });

        } else if (id == apologyDialogId) {

            // Both buttons reset the review state: the close button logs 'Tutup', and the input
            // button logs 'Input' and then builds a feedback email.
            dialog = PopupHelper.showConfirmDialog(this, getString(R.string.babe_dialog_apologize_message), "", getString(R.string.babe_dialog_close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerHub.logGaEventWithLabel(MainActivity.this, TrackerHub.GaAction.KGaRateBabeAct, "Give Star", "Tutup");

                    preferences.resetReview();

                    ((Dialog) v.getTag()).dismiss();
                }
            }, getString(R.string.babe_dialog_give_input), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (PopupHelper.isActivityAlive(MainActivity.this)) {

                        TrackerHub.logGaEventWithLabel(MainActivity.this, TrackerHub.GaAction.KGaRateBabeAct, "Give Star", "Input");

                        // Stays '0' if the package lookup fails, so the subject always carries a
                        // version in brackets.
                        String versionName = "0";
                        try {
                            PackageInfo packageInfoCompat = getPackageManager().getPackageInfo(getPackageName(), 0);
                            versionName = packageInfoCompat.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                        // The subject is the critique title followed by the version name in square
                        // brackets, and the body is left empty.
                        Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.babe_email)
                                + "?subject=" + getResources().getString(R.string.setting_critic_title)
                                + " [" + versionName + "]"
                                + "&body=");
                        emailIntent.setData(uri);

                        // With no mail app the exception is ignored, but the review state is still
                        // reset and the dialog dismissed.
                        try {
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            // no app available to handle the mail intent
                        }

                        preferences.resetReview();

                        ((Dialog) v.getTag()).dismiss();

                    }
                }
            });
        }
        return dialog;
    }

    /**
     * Stores the current view mode in savedEdition and the font size in savedLanguage;
     * restartIfSettingsChanged compares exactly these two values.
     */
    private void saveSettingsSnapshot() {

        savedEdition = preferences.getViewMode();
        savedLanguage = preferences.getFontSize();

    }

    /**
     * Logs every extra, one level into bundle extras, then offers the intent to DeepLinkHandler.
     * If that does not take it, the intent counts as a notification open when it has 'id' or
     * 'catid' plus one of the flag or push_from tests, as an article deep link when it has
     * 'article', and as a plain launch otherwise. With no categories loaded, each path finishes
     * this activity, and the plain launch first opens SplashActivity.
     */
    private void handleIntent(Intent baseIntent) {

        if(baseIntent != null) {

            Bundle baseBundle = baseIntent.getExtras();

            if (baseBundle != null) {
                Set<String> bundleSet = baseBundle.keySet();
                for (String key : bundleSet) {
                    Object baseValue = baseBundle.get(key);
                    if (baseValue != null) {
                        String skey = key + " " + baseValue.toString() + " (" + baseValue.getClass().getName() + ")";
                        AppLogger.log("MainActivity", skey);
                        if (baseValue instanceof Bundle) {
                            Bundle dataBundle = (Bundle) baseValue;
                            Set<String> dataSet = dataBundle.keySet();

                            for (String dkey : dataSet) {
                                skey = "__ " + dkey + " " + dataBundle.toString() + " (" + dataBundle.getClass().getName() + ")";
                                AppLogger.log("MainActivity", skey);
                            }
                        }
                    }
                }


                // A true result means DeepLinkHandler took the intent, and none of the routing
                // below runs, including the empty-categories checks.
                if (!DeepLinkHandler.handleDeepLink(this, baseIntent)) {

                    // opened from a notification
                    if ((baseIntent.hasExtra("id") || baseIntent.hasExtra("catid")) && ((baseIntent.getFlags() < 0) || baseIntent.getFlags() == 805404672 || baseIntent.getFlags() == 809598976 || (baseIntent.hasExtra("push_from") && baseIntent.getExtras().getString("push_from").equalsIgnoreCase("moengage")))) {
                        // Opening from a notification clears the flag that drives the drawer's
                        // notification icon.
                        preferences.setNotifAvailable(false);
                        try {
                            // msgtype is a string extra; a missing or non-numeric value throws, is
                            // caught below, and skips both the routing and the empty-categories
                            // check.
                            int msgType = Integer.parseInt(baseIntent.getExtras().getString("msgtype"));
                            switch (msgType) {

                                // Type 0 clears the last reply-comment id and opens the details
                                // screen with the notification's extras, minus the enable-tab
                                // extra.
                                case 0:
                                    Managers.getPrefManager().setNotifReplyCommentLastId(0L);
                                    Intent pepopoIntent = new Intent(this, NotificationNewsDetailsActivity.class);
                                    pepopoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    pepopoIntent.putExtras(baseIntent);
                                    pepopoIntent.removeExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB");
                                    pepopoIntent.setData(baseIntent.getData());
                                    // Removing 'id' from this activity's own intent stops a later
                                    // handleIntent of that intent from matching the notification
                                    // branch through 'id'; it can still match through 'catid'.
                                    getIntent().removeExtra("id");
                                    setIntent(getIntent());
                                    startActivityForResult(pepopoIntent, 812);
                                    break;
                                case 1:
                                case 4:
                                case 5:
                                case 6:
                                    Intent detailsIntent = new Intent(this, NotificationNewsDetailsActivity.class);
                                    detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                    detailsIntent.putExtras(baseIntent);
                                    detailsIntent.removeExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB");
                                    detailsIntent.setData(baseIntent.getData());

                                    // The location starts as 'na'. The widget extra wins;
                                    // otherwise pushtype maps -1 to 'na', 0 to
                                    // 'notification:general', 1 to 'notification:personalized' and
                                    // any other number to 'unknown', so '7' gives 'unknown'. A
                                    // missing pushtype keeps 'na', while a non-numeric one throws
                                    // and stops the routing.
                                    String trackLocation = "na";
                                    if (baseIntent.getExtras() != null && baseIntent.getExtras().containsKey("id.co.quavinia.ui.receiver.JWidgetProvider.openArticleByWidget")) {

                                        trackLocation = "widget";

                                    } else {

                                        if (baseIntent.getExtras().containsKey("pushtype")) {

                                            int tipe = Integer.parseInt(baseIntent.getExtras().getString("pushtype"));


                                            switch (tipe) {
                                                case -1:
                                                    trackLocation = "na";
                                                    break;
                                                case 0:
                                                    trackLocation = "notification:general";
                                                    break;
                                                case 1:
                                                    trackLocation = "notification:personalized";
                                                    break;
                                                default:
                                                    trackLocation = "unknown";
                                            }
                                        }
                                    }

                                    // The location is added after the extras are copied, so it
                                    // replaces any value of the same key that came with the
                                    // notification.
                                    detailsIntent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION", trackLocation);
                                    getIntent().removeExtra("id");
                                    setIntent(getIntent());
                                    startActivityForResult(detailsIntent, 812);

                                    break;
                                // Type 3 opens the event list for a trending subcategory: catid
                                // and subcatid must parse as integers, the title is the settings
                                // manager's category name for catid, and the subcategory item
                                // carries subcatid and the subCatTitle extra.
                                case 3:
                                    Pair<String, String> trendingConstant = new Pair<String, String>("", "Open");
                                    TrackerHub.logFlurryEventPairs("Notif Trending Topics", trendingConstant);
                                    TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaNotificationAct, "Trending Topics", "Open");
                                    TrackerHub.logFbEvent(this, "Notif Trending Topics" + " - " + "Open");
                                    int catid = Integer.parseInt(baseIntent.getExtras().getString("catid"));
                                    int subcatid = Integer.parseInt(baseIntent.getExtras().getString("subcatid"));
                                    String subcatttle = baseIntent.getExtras().getString("subCatTitle");
                                    String catttle = Managers.getSettingsManager().getCategoryName(catid);
                                    CategoryMenuItem item = new CategoryMenuItem(null, subcatid, "", subcatttle, 0, "#212121");
                                    Intent trendingIntent = new Intent(this, EventArticleListActivity.class);
                                    trendingIntent.putExtras(baseIntent);
                                    trendingIntent.removeExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB");
                                    trendingIntent.putExtra("id.co.quavinia.ui.activity.EventArticleListActivity.categoryMenuItem", item);
                                    trendingIntent.putExtra("id.co.quavinia.ui.activity.EventArticleListActivity.title", catttle);
                                    trendingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(trendingIntent, 812);
                                    break;
                                default:
                                    break;

                            }


                            // Runs after every message type, unknown ones included: with no
                            // categories loaded, this activity finishes.
                            if (Managers.getSettingsManager().getCategories().isEmpty()) {
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } else if (baseIntent.hasExtra("article")) {
                        // An 'article' extra opens the article with msgtype '1', the given locale
                        // and the 'deeplink' location, under request 111 so an edition change
                        // returned by that screen reaches onActivityResult.
                        Intent deeplinkIntent = new Intent(this, NotificationNewsDetailsActivity.class);
                        deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        deeplinkIntent.putExtra("msgtype", String.valueOf(1));
                        deeplinkIntent.putExtra("article",baseIntent.getStringExtra("article"));
                        deeplinkIntent.putExtra("locale",baseIntent.getStringExtra("locale"));
                        deeplinkIntent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION", "deeplink");
                        startActivityForResult(deeplinkIntent, 111);

                        if (Managers.getSettingsManager().getCategories().isEmpty()) {
                            finish();
                        }

                    } else {
                        // A plain launch with no categories loaded goes back through
                        // SplashActivity.
                        if (Managers.getSettingsManager().getCategories().isEmpty()) {
                            startActivity(new Intent(this, SplashActivity.class));
                            finish();
                        }
                    }
                }
            }
        }

    }

    /**
     * Deletes every file in the app's files directory whose name contains 'art_list.json';
     * onCreate runs it on each creation of this activity.
     */
    private void clearArticleListCache() {
        // delete the cached article list files
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {

                if (name.contains("art_list.json")) return true;
                else return false;
            }
        };


        List<File> filesList = new ArrayList<>(Arrays.asList(getFilesDir().listFiles(filter)));
        for (int i = 0; i < filesList.size(); i++) {
            File file = filesList.get(i);
            file.delete();

        }
    }

    /**
     * If the view mode or font size differs from the snapshot, restarts this activity with the
     * same extras plus the settings-change flag, which stops onCreate from counting another open
     * or running the login check. Example: the font size changes on the settings screen between
     * onPause and onResume, so the values differ and a new instance replaces this one.
     */
    private void restartIfSettingsChanged() {
        if (savedEdition != Managers.getPrefManager().getViewMode() || savedLanguage != Managers.getPrefManager().getFontSize()) {
            Intent intent = new Intent(this, this.getClass());
            overridePendingTransition(0, 0);
            intent.putExtras(getIntent());
            intent.putExtra("id.co.quavinia.ui.activity.MainActivity.onSettingsChange", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Opens the drawer and, when the announcement is newer than the last seen version, records it
     * as seen and resets the icon; after that onResume no longer forces the notification icon for
     * it.
     */
    private void refreshNavigation() {

        navigationFragment.openDrawer();

        if (announcement != null) {

            if (announcement.getVersionCurrent() > preferences.getNotifLastAppVersion()) {

                setHomeIcon(R.drawable.ic_system_sidebar);

                preferences.setNotifLastAppVersion(announcement.getVersionCurrent());

            }

        }

    }

    /**
     * Shows the edition names as a radio list with the current entry checked; picking the index
     * that is already selected does nothing, and any other index goes to confirmation. Dismissing
     * the list does nothing either.
     */
    private void showEditionPicker() {
        if (editionEntries != null && editionEntries.size() > 0) {
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0; i < editionEntries.size(); i++) {
                items.add(editionEntries.get(i).getKey().getName());
            }
            PopupHelper.showRadioListDialog(this,
                    getString(R.string.babe_dialog_title_edition_selection),
                    items, selectedEditionIndex, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    }, new PopupHelper.IndexSelectListener() {
                        @Override
                        public void onIndexSelected(int index) {

                            AppLogger.log("MyLocation", "selected: " + index);
                            if (selectedEditionIndex != index) {
                                confirmEditionChange(index);

                            }

                        }
                    });
            Appsee.startScreen("Select Edition");
            AppLogger.log("appsee","Select Edition");
        }
    }

    /**
     * On confirm, clears stored login sessions, starts a Facebook logout whose completion clears
     * the stored push id, and switches edition without waiting for the logout to finish. Cancel
     * only dismisses the dialog.
     */
    private void confirmEditionChange(final int index) {
        PopupHelper.showConfirmDialog(this,
                getString(R.string.babe_dialog_edition_confirm_title),
                String.format(getString(R.string.babe_dialog_edition_confirm_desc), editionEntries.get(index).getKey().getName()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Dialog) v.getTag()).dismiss();

                        preferences.clearLoginSessions();

                        LoginHelper loginHelperFB = new LoginHelper(MainActivity.this, new LoginHelper.LogoutListener() {
                            @Override
                            public void onLoading() {

                            }

                            @Override
                            public void onFail(String error) {

                            }

                            @Override
                            public void onLogout() {
                                AppLogger.log("MyLocation", "onComplete logout");

                                preferences.setGcmId("");

                            }
                        });
                        loginHelperFB.logoutFacebook2((byte) 3);

                        AbstractMap.SimpleEntry<Language, Country> entry = editionEntries.get(index);


                        // Country code, locale id and language code are taken from the chosen
                        // pair, in the order changeEdition expects.
                        changeEdition(entry.getValue().getCode(), entry.getKey().getLocaleId(), entry.getKey().getCode());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Dialog) v.getTag()).dismiss();
                    }
                });
    }

    /**
     * Public hook: clears the notification flag and resets the drawer icon.
     */
    public void onScrollStart() {
        setHomeIcon(R.drawable.ic_system_sidebar);
        preferences.setNotifAvailable(false);
    }

    /**
     * Public hook returning the pending announcement, which may be null.
     */
    public Announcement onScrollThresholdPassed() {
        return announcement;
    }

    /**
     * Stores the new country, locale id and language, uploads the log in the same mode the exit
     * dialog uses, then opens SplashActivity with the edition-change flag that onCreate checks,
     * and finishes. Reached from onActivityResult for result 211 and from the edition
     * confirmation.
     */
    public void changeEdition(String country,String locale_id,String language) {
        // change settings
        CountryPrefs.setSelectedCountryId(this, country);

        LocalePrefs.setLocaleId(this, locale_id);

        LanguagePrefs.setAppLanguage(this, language);

        // Same counter and 24-hour rule as the exit dialog's log upload.
        if (Managers.getPrefManager().getOpenCounter() == 1) {
            TrackerHub.sendBabeLog(getApplicationContext(), LogTracker.sendForced);
        } else if (Managers.getPrefManager().getOpenCounter() == 2 && System.currentTimeMillis() - Managers.getPrefManager().getTrackerMGLastSession() < 86400000L) {
            TrackerHub.sendBabeLog(getApplicationContext(), LogTracker.sendNormal);
        } else {
            TrackerHub.sendBabeLog(getApplicationContext(), LogTracker.sendOnRotation);
        }

        // The default category 3 and a cleared notification flag are written before finish, so
        // SplashActivity sees them on startup.
        preferences.setCategory(3);
        preferences.setNotifAvailable(false);


        // restart activity
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.SplashActivity.onEditionChange", true);
        startActivity(intent);
        finish();
    }

    /**
     * After a successful login, a visible category screen is rebuilt, with isShowSelection
     * deciding again which of the two category fragments to use; other tabs are left alone, and
     * errors are logged and ignored.
     */
    @Override
    public void onLoginStateChanged(int actionCode, boolean isSuccess) {
        super.onLoginStateChanged(actionCode, isSuccess);
        try {
            if (isSuccess) {
                // update category
                Fragment fr = getCurrentFragment();
                if (fr != null && (fr instanceof CategorySelectFirstFragment || fr instanceof CategoryFragment)) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fr);
                    transaction.replace(R.id.fragmentContent, Managers.getPrefManager().isShowSelection() ? CategorySelectFirstFragment.newInstance(categoryCallback)
                            : CategoryFragment.newInstance(), currentTab.getTag().toString());
                    transaction.commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInAppShown(InAppMessage inAppMessage) {

        AppLogger.log("MainActivity", "InAppMessage onInAppShown: " + inAppMessage.content);

    }

    /**
     * Acts only for a user without a token and with no pending callback. A message whose JSON type
     * is 0 is reported as shown and opens the login screen with its autoLogin value. It also
     * installs a static callback that reports a click on success, or a dismissal with the campaign
     * id or an empty string on failure. Returning true marks the message as handled; other types,
     * a missing field or invalid JSON return false.
     */
    @Override
    public boolean showInAppMessage(final InAppMessage inAppMessage) {

        AppLogger.log("MainActivity", "InAppMessage showInAppMessage: " + inAppMessage.content);

        if (!Managers.getPrefManager().hasToken() && MoEngagePushReceiver.callback == null) {

            try {
                JSONObject jsonObject = new JSONObject(inAppMessage.content);
                int inAppType = jsonObject.getInt("type");

                if (inAppType == 0) {

                    com.moe.pushlibrary.MoEHelper.getInstance(this).inAppShown(inAppMessage, true);


                    boolean autoLogin = jsonObject.getBoolean("autoLogin");

                    Intent intent = new Intent(this, FacebookLoginActivity.class);
                    intent.putExtra("extra_auto_login", autoLogin);
                    // While this callback is set, onCreate's login branch and later in-app
                    // messages are skipped.
                    MoEngagePushReceiver.callback = new MoEngagePushReceiver.ArticleCallback() {
                        @Override
                        public void onSuccess() {
                            com.moe.pushlibrary.MoEHelper.getInstance(MainActivity.this).inAppClicked(inAppMessage);
                        }

                        @Override
                        public void onFailure() {
                            com.moe.pushlibrary.MoEHelper.getInstance(MainActivity.this).inAppDismissed(inAppMessage.rules != null ? inAppMessage.rules.campaignId : "");
                        }
                    };

                    startActivity(intent);

                    return true;

                }

            } catch (JSONException e) {
                AppLogger.log("MainActivity", "InAppMessage json exception: " + Log.getStackTraceString(e));
            }

        }

        return false;
    }

    @Override
    public void onInAppClosed(InAppMessage inAppMessage) {

    }

    @Override
    public boolean onInAppClick(String s, Bundle bundle, Uri uri) {
        return false;
    }

    /**
     * Unregisters the notification receiver, clears the tab click listeners, resets the shared
     * content list manager and overwrites the exit cache with an empty list, so the next launch
     * has no exit articles until loadExitArticles finishes.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(notificationReceiver);
        notificationReceiver = null;

        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            View view = tabLayout.getChildAt(i);
            if (view.hasOnClickListeners()) {
                view.setOnClickListener(null);
            }
        }
        tabStrip.setOnPageChangeListener(null);

        ContentListManager.getInstance().resetAll();
        cacheExitArticles(new ArrayList<JContentItem>());

        super.onDestroy();
    }

    /**
     * Paired with unregisterLocatorReceiver through onStart and onStop; unregistering a receiver
     * that is not registered throws, so the two calls must stay balanced.
     */
    private void registerLocatorReceiver(){
        IntentFilter filter = new IntentFilter("id.co.quavinia.broadcastlocator");
        registerReceiver(locatorReceiver, filter);
    }

    private void unregisterLocatorReceiver(){
        unregisterReceiver(locatorReceiver);
    }

    /**
     * Expects a 'target' extra in the form 'tab:inner'. Example: '3:0' selects the trending tab at
     * inner position 0; '2' has too few parts, 'x:1' fails to parse and '9:0' is out of range, and
     * each of those is ignored. Parts after the second are ignored.
     */
    private final BroadcastReceiver locatorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String target = intent.getStringExtra("target");
            if (target != null) {
                String[] parts = target.split(":");
                if (parts.length < 2) return;

                int targetTabPos;
                int targetTabInnerPos;
                try {
                    targetTabPos = Integer.parseInt(parts[0]);
                    targetTabInnerPos = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    return;
                }

                // Checks the index against both lists, so it can index past neither tabSections
                // nor tabLayout.
                if (tabSections == null || targetTabPos < 0 || targetTabPos >= tabSections.size()
                        || targetTabPos >= tabLayout.getChildCount()) return;

                selectTabByIndex(targetTabPos, targetTabInnerPos, true);
            }

        }
    };
}
