/*
 * Keeps the app's settings in the Context's default SharedPreferences, with a lazily filled
 * CachedSettings snapshot for the values read most often. Getters for cached values call loadCache
 * when the snapshot is null. They fall back to hard-coded defaults only when allocating it fails
 * with OutOfMemoryError. Setters for cached values update the snapshot when there is one and
 * always write through to preferences with apply. All other values (widget, notification, login,
 * announcement, review, pinned-topic and search state) are read and written straight from
 * preferences on each call. Keys for category order, city, cluster id, login data and a few flags
 * carry the current locale id from LocalePrefs, so each locale keeps its own copy.
 */
package id.co.quavinia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseLongArray;

import com.moe.pushlibrary.MoEHelper;

import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.ManifestStore;
import id.co.a.util.ResultCode;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.LoginData;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.SerializationUtil;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One instance owns one Context, one preferences handle and one mutable snapshot. The trim-time
 * tables live only in memory and are lost with the instance.
 */
public class AppSettings {

    /**
     * 1000 * 60 * 60 * 72 = 259,200,000 ms, which fits in int before widening to long.
     * shouldCheckAppVersion uses it as the minimum gap between version checks.
     */
    private static final long EXPIRATION_THRESHOLD = 1000 * 60 * 60 * 72; // 3 days

    /**
     * Upper bound for incrementOpenCounter; once the counter equals it, the counter no longer
     * changes.
     */
    private static final byte OPEN_COUNTER_MAX = 10;
    /**
     * Cap for the article-read counter, and also for the comment counter in
     * incrementCommentCounter.
     */
    private static final byte ARTICLE_COUNTER_MAX = 10;

    /**
     * In-memory mirror of the preference keys read by loadCache. The byte fields are stored as
     * ints in preferences and cast back to byte on load.
     */
    public class CachedSettings {
        public int viewType;
        public byte fontSize;

        public byte viewMode;
        public int category;
        public String categoryColor;
        /**
         * Parsed from the comma-separated per-locale key. null means no order is stored for the
         * current locale, or it was cleared by clearCategoryOrder.
         */
        public int[] categoryOrder;
        public boolean showSelection;

        public int userId;
        /**
         * Runs from 0 to OPEN_COUNTER_MAX. The read and comment counters below are kept the same
         * way by their increment methods.
         */
        public byte openCounter;
        public byte articleReadCounter;
        public byte commentCounter;

        public byte filterComment;
        public byte detailArticleViewer;
        /**
         * Read by shouldShowPic: 1 hides pictures, 2 shows them only on Wi-Fi, and any other value
         * shows them.
         */
        public byte settingShowPic;
        private boolean analyticsSwitch;
        /**
         * Read by resolveListType: on phones, 1 picks the alternate list on a large heap and 2
         * picks it on Wi-Fi.
         */
        private byte articleListType;
        /**
         * Picks the manifest path in getManifestUrl: 0 gives the i5 path, and any other value
         * gives the b2 path in pre-release builds.
         */
        private byte apiManifestIndex;
    }

    /**
     * Last trim time in epoch ms for each trim level on API 18 and later, where SparseLongArray is
     * available. recordTrimTime creates it lazily.
     */
    private SparseLongArray trimTimes;
    /**
     * Same per-level table for API levels below 18, kept in a HashMap and also created on first
     * record.
     */
    private Map<Integer, Long> trimTimesFallback;

    private final Context context;

    /**
     * Set only by checkAppVersionChanged and read by checkVersionCodeFirstRun. Until the first
     * method runs, it stays false.
     */
    private boolean firstRun;

    private final SharedPreferences prefs;
    /**
     * null until the first loadCache. Every loadCache replaces it with a new object, dropping any
     * unsaved in-memory value such as a cleared category order.
     */
    private CachedSettings mData;

    public AppSettings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private Context getContext() {
        return context;
    }

    /**
     * Returns KErrNoMemory when allocation fails; the assignment then never happens, so mData
     * keeps its previous value, which may be null. Returns KErrNotSupported when a key holds a
     * different type than requested; mData is then already set, and every field after the failing
     * read keeps its Java default.
     */
    public ResultCode loadCache() {
        try {
            mData = new CachedSettings();
        }
        catch (OutOfMemoryError e) {
            return ResultCode.KErrNoMemory;
        }

        try {
            mData.viewType = prefs.getInt("viewtype", 3);
            mData.category = prefs.getInt("category", 3);
            // categoryColor is not read from preferences. Each load sets this fixed value, so a
            // color given to setCategoryColor lasts in memory only until the next loadCache.
            mData.categoryColor = "#212121";
            // The default font size is 2 on phones and 1 on tablets.
            mData.fontSize = (byte) prefs.getInt("fontsize", (!AppUtils.isTablet() ? 2 : 1));
            mData.viewMode = (byte) prefs.getInt("viewmode", 1);
            mData.showSelection = prefs.getBoolean("babe_show_selection", true);
            mData.userId = prefs.getInt("user_id", -1);
            mData.filterComment = (byte) prefs.getInt("settingFilterComment", 1);
            mData.detailArticleViewer = (byte)prefs.getInt("detailArticleViewer", 2);
            // A stored or default value of 2 is rewritten to 1 through the setter. mData is
            // non-null here, so the setter updates the field and stores 1. On a fresh install, the
            // default 2 becomes 1 and the key is written.
            if (mData.detailArticleViewer == 2)
                setDetailArticleViewer((byte) 1);
            mData.settingShowPic = (byte) prefs.getInt("setting_show_pic", 0);
            // The counters are stored as ints and narrowed to byte here. They stay within byte
            // range only while the increment methods keep them at or under their caps.
            mData.openCounter = (byte) prefs.getInt("counterOpenBaBe", 0);
            mData.articleReadCounter = (byte) prefs.getInt("counterOpenBaBeArticle", 0);
            mData.commentCounter = (byte) prefs.getInt("counterCommentBaBeArticle", 0);

            // The key ends with the current locale id, so switching locale reads a different
            // order, or null if that locale has none.
            String catOrderStr = prefs.getString("localeCatOrder_"+ LocalePrefs.getLocaleId(context), null);
            if (catOrderStr == null) {
                mData.categoryOrder = null;
            } else {
                // Each comma-separated piece must be a decimal int. For example, "3,1,7" becomes
                // {3, 1, 7}, the same format setCategoryOrder writes.
                String[] splits = catOrderStr.split(",");
                mData.categoryOrder = new int[splits.length];
                for (int i=0; i<splits.length; i++) {
                    mData.categoryOrder[i] = Integer.parseInt(splits[i]);
                }
            }
            mData.articleListType = (byte) prefs.getInt("article_list_type", 1);
            mData.analyticsSwitch = prefs.getBoolean("analytics_switch", false);
            mData.apiManifestIndex = (byte) prefs.getInt("api_manifest_index", 0);
        }
        catch (ClassCastException e) {
            return ResultCode.KErrNotSupported;
        }
        return ResultCode.KErrNone;
    }

    /**
     * The fallback 2 applies only when allocation fails, while a normal load defaults to 3. After
     * KErrNotSupported, the partly filled snapshot is read instead.
     */
    public int getViewType() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return 2;
        }

        return mData.viewType;
    }

    public byte getViewMode() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return 1;
        }

        return mData.viewMode;
    }

    public int getCategory() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return 3;
        }

        return mData.category;
    }

    public String getCategoryColor() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return "#212121";
        }

        return mData.categoryColor;
    }

    /**
     * The fallback 2 matches the phone default in loadCache, but a tablet then gets 2 instead of
     * its loaded default of 1.
     */
    public byte getFontSize() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return 2;
        }

        return mData.fontSize;
    }

    public byte getWidgetTransparency() {
        // Stored as an int and narrowed to byte, so only values from -128 to 127 come back
        // unchanged. The default is 60.
        return (byte) prefs.getInt("widgettransparency", 60);
    }

    public long getWidgetRefreshInterval() {
        // The default 3,600,000 ms is one hour.
        return prefs.getLong("widgetrefinterval", 3600000L);
    }

    public int getWidgetArticleCategory() {
        return prefs.getInt("widgetarticlecategory", 3);
    }

    /**
     * Returns -1 when no user is logged in, when the cache cannot be allocated, or after a
     * clear*Session call resets the id.
     */
    public int getUserId() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return -1;
        }

        return mData.userId;
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    /**
     * Private setters like this one are called only by saveLoginUser and the clear*Session
     * methods. A null value is stored as an empty string, so the matching getter never sees null.
     */
    private void setEmail(String email) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email", (email == null ? "" : email));
        editor.apply();
    }

    public String getGplusEmail() {
        return prefs.getString("gplus_email", "");
    }

    private void setGplusEmail(String email) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gplus_email", (email == null ? "" : email));
        editor.apply();
    }

    public String getFbId() {
        return prefs.getString("fb_id", "");
    }

    private void setFbId(String fbid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fb_id", (fbid == null ? "" : fbid));
        editor.apply();
    }

    public String getGplusId() {
        return prefs.getString("gplus_id", "");
    }

    private void setGplusId(String gplusid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gplus_id", (gplusid == null ? "" : gplusid));
        editor.apply();
    }

    private void setBirthday(String birthday) {
        SharedPreferences.Editor editor = prefs.edit();
        // Unlike the setters above, birthday, gender and age range are stored as given. Passing
        // null to putString removes the key, so getGender then falls back to OTHER.
        editor.putString("babe_birthday", birthday);
        editor.apply();
    }

    public String getGender() {
        return prefs.getString("babe_gender", "OTHER");
    }

    private void setGender(String gender) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_gender", gender);
        editor.apply();
    }

    public String getName() {
        return prefs.getString("name", "");
    }

    private void setName(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("name", (name == null ? "" : name));
        editor.apply();
    }

    public String getAgeRange() {
        return prefs.getString("babe_age_range", "Undefined-Undefined");
    }

    private void setAgeRange(String ageRange) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_age_range", ageRange);
        editor.apply();
    }

    public String getToken() {
        return prefs.getString("token", "");
    }

    private void setToken(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", (token == null ? "" : token));
        editor.apply();
    }

    public String getAvatar() {
        return prefs.getString("userAvatar", "");
    }

    private void setAvatar(String avatar) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userAvatar", (avatar == null ? "" : avatar));
        editor.apply();
    }

    private void setUserStatus(int userStatus) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("userStatus", userStatus);
        editor.apply();
    }

    public String getGcmId() {
        return prefs.getString("gcmId", "");
    }

    public void setGcmId(String gcmId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcmId", (gcmId == null ? "" : gcmId));
        editor.apply();
    }

    /**
     * Returns 0 for a level never recorded, so tryTrimMemory measures from the epoch and the first
     * trim for each level is always allowed. Any exception from the fallback map also yields 0.
     */
    private long getLastTrimTime(int level) {
        if (Build.VERSION.SDK_INT < 18) {
            if (trimTimesFallback == null) {
                return 0;
            }

            try {
                return trimTimesFallback.containsKey(level) ? trimTimesFallback.get(level) : 0;
            }
            catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
        else {
            if (trimTimes == null) {
                return 0;
            }
            return trimTimes.get(level, 0);
        }
    }

    public int getGcmAppVersion() {
        return prefs.getInt("gcmAppVer", 0);
    }

    public boolean isGcmNewId() {
        return prefs.getBoolean("gcmNewIdFlag", false);
    }

    public Uri getNotifRingtoneUri() {
        // When no ringtone is stored, Uri.parse of the empty default gives an empty Uri, not null.
        return Uri.parse(prefs.getString("notifRingtoneUri", ""));
    }

    public boolean isNotifComment() {
        if ("".equals("LENOVO"))
            return prefs.getBoolean("notifComment", false);
        else
            return prefs.getBoolean("notifComment", true);
    }

    public boolean isNotifCommentSound() {
        return prefs.getBoolean("notifCommentSound", true);
    }

    public boolean isNotifCommentVibrate() {
        return prefs.getBoolean("notifCommentVibrate", true);
    }

    public boolean isNotifCommentLight() {
        return prefs.getBoolean("notifCommentLight", true);
    }

    public boolean isNotifBreakingNews() {
        if ("".equals("LENOVO"))
            return prefs.getBoolean("notifBreakingNews", false);
        else
            return prefs.getBoolean("notifBreakingNews", true);
    }

    public boolean isNotifBreakingNewsSound() {
        return prefs.getBoolean("notifBreakingNewsSound", false);
    }

    public boolean isNotifBreakingNewsVibrate() {
        return prefs.getBoolean("notifBreakingNewsVibrate", false);
    }

    public boolean isNotifBreakingNewsLight() {
        return prefs.getBoolean("notifBreakingNewsLight", true);
    }

    public long getNotifBreakingNewsLastId() {
        return prefs.getLong("notifBreakingNewsLastId", 0);
    }

    public long getNotifReplyCommentLastId() {
        return prefs.getLong("notifReplyCommentLastId", 0);
    }

    public long getNotifTopicLastId() {
        return prefs.getLong("notifTopicLastId", 0);
    }

    public boolean isNotifAvailable() {
        return prefs.getBoolean("notifAvailable", false);
    }

    public int getNotifLastAppVersion() {
        // When no version is stored, this reads as the current version code, so a missing key
        // looks like no version change.
        return prefs.getInt("notifLastAppVersion", AppUtils.getVersionCode(context));
    }

    public String getAnnouncementLastId() {
        return prefs.getString("announcementLastId", "");
    }

    public long getAnnouncementLastVersion() {
        return prefs.getLong("announcementLastVersion", 0);
    }

    public boolean isAnnouncementOnHide() {
        return prefs.getBoolean("announcementOnHide", false);
    }

    /**
     * Returns the cached array itself, so a caller that changes its elements changes the cached
     * order, though not the stored one.
     */
    public int[] getCategoryOrder() {
        if(mData == null) {
            // check available heap size
            if (loadCache() == ResultCode.KErrNoMemory)
                return null;
        }

        return mData.categoryOrder;
    }

    public int getLocaleUserId(String localeId) {
        // Each locale keeps its own user id under a suffixed key, with -1 when none is stored.
        // saveLoginUser writes it for the current locale.
        return prefs.getInt("localeUserId_"+localeId, -1);
    }

    public void setLocaleUserId(String localeId, int userId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("localeUserId_" + localeId, userId);
        editor.apply();
    }

    public int getLocalCityId() {
        // Stored as "<id>_<name>", with a default built from 71 and its name. The id is the text
        // before the first underscore, for example "12_Bandung" gives 12, and it must be numeric.
        final String str = prefs.getString("babe_local_city"+LocalePrefs.getLocaleId(getContext()), String.format(Locale.getDefault(), "%d_%s", 71, "DKI Jakarta"));
        int cityId = 71;
        if (str != null) {
            String[] city = str.split("_");
            cityId = Integer.valueOf(city[0]);
        }
        return cityId;
    }

    public String getLocalCityName() {
        // The name is the second piece of the split, so a name that itself contains an underscore
        // comes back cut at that point. A value with no underscore has no second piece.
        final String str = prefs.getString("babe_local_city"+LocalePrefs.getLocaleId(getContext()), String.format(Locale.getDefault(), "%d_%s", 71, "DKI Jakarta"));
        String cityName = "DKI Jakarta";
        if (str != null) {
            String[] city = str.split("_");
            cityName = city[1];
        }
        return cityName;
    }

    public String getFilmCity() {
        return prefs.getString("babe_film_city", "");
    }

    public long getTrackerMGLastSession() {
        return prefs.getLong("trackerMGLastSession", -1);
    }

    public void setTrackerMGLastSession(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("trackerMGLastSession", time);
        editor.apply();
    }

    /**
     * On the first call no time is stored, so it records now and returns true. Later calls return
     * true only after more than 72 hours. This method never refreshes the stored time; the caller
     * does that with setAppVersionCheckTime.
     */
    public boolean shouldCheckAppVersion() {
        boolean b = true;
        long lastTime = prefs.getLong("last_appversion_check", 0);

        // For example, with a stored time of 1,000,000 and now at 260,200,001, the gap of
        // 259,200,001 ms exceeds the threshold, so the result is true.
        if (lastTime == 0)
            setAppVersionCheckTime(System.currentTimeMillis());
        else
            b = System.currentTimeMillis() - lastTime > EXPIRATION_THRESHOLD;

        return b;
    }

    public String getHomeHeader() {
        return prefs.getString("home_header", "");
    }

    /* checks whether memory may be trimmed for this level and, if so, records the trim time */
    public boolean tryTrimMemory(int level) {
        // Whole seconds since the last recorded trim at this level, truncated. A trim 20,500 ms
        // ago gives 20, which fails the more-than-30 test.
        long threshold = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - getLastTrimTime(level));
        boolean result = threshold > 30;
        AppLogger.log("TrimMemory", "timeMargin (" + level + "): " + threshold);
        // The time is recorded only when the trim is allowed, so denied calls do not push the
        // 30-second window forward.
        if (result) {
            recordTrimTime(level);
            AppLogger.log("TrimMemory", "canTrim: true");
        }
        else {
            AppLogger.log("TrimMemory", "canTrim: false");
        }
        return result;
    }

    public void setHomeHeader(String header) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("home_header", header);
        editor.apply();
    }

    public void setProfileHeader(String header) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profile_header", header);
        editor.apply();
    }

    public boolean isDisabled() {
        return false;
    }

    public String getDeeplinkId() {
        return prefs.getString("deeplinkId", "");
    }

    public void setDeeplinkId(String deeplinkId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deeplinkId", deeplinkId);
        editor.apply();
    }

    /**
     * Needs mData loaded. Otherwise the NullPointerException is caught and printed, and nothing is
     * counted. Reaching 1 stores the session time, and reaching 5 or 10 logs a named tracker
     * event. Each step writes the new count.
     */
    public void incrementOpenCounter() {
        try {
            if (mData.openCounter != OPEN_COUNTER_MAX) {
                mData.openCounter++;
                if (mData.openCounter == 1)
                    setTrackerMGLastSession(System.currentTimeMillis());
                if (mData.openCounter == 5)
                    TrackerHub.logFbEvent(getContext(), "Open5Times");
                if (mData.openCounter == 10)
                    TrackerHub.logFbEvent(getContext(), "Open10Times");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("counterOpenBaBe", mData.openCounter);
                editor.apply();
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public int getOpenCounter() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return 0;
        }

        return mData.openCounter;
    }

    public void incrementArticleReadCounter() {
        // The increment happens before the cap check. Past 10 the cached count keeps rising but is
        // no longer stored, so a later reload reads back 10. There is no null check here, so
        // loadCache must have run first.
        mData.articleReadCounter++;
        if (mData.articleReadCounter <= ARTICLE_COUNTER_MAX) {
            if (mData.articleReadCounter == 1)
                TrackerHub.logFbEvent(getContext(), "Read1Article");
            if (mData.articleReadCounter == 5)
                TrackerHub.logFbEvent(getContext(), "Read5Article");
            if (mData.articleReadCounter == 10)
                TrackerHub.logFbEvent(getContext(), "Read10Article");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("counterOpenBaBeArticle", mData.articleReadCounter);
            editor.apply();
        }
    }

    public int getArticleReadCounter() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return 0;
        }

        return mData.articleReadCounter;
    }

    /* a new session counts its reads from zero */
    public void resetReadCount() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return;
        }

        // Clears both the cached and the stored counter, so the 1, 5 and 10 read events can fire
        // again.
        mData.articleReadCounter = 0;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("counterOpenBaBeArticle", 0);
        editor.apply();
    }

    public void incrementCommentCounter() {
        // Stops at ARTICLE_COUNTER_MAX, like the open counter. It logs events at 5 and 10 and
        // needs mData already loaded.
        if (mData.commentCounter != ARTICLE_COUNTER_MAX) {
            mData.commentCounter++;
            if (mData.commentCounter == 5)
                TrackerHub.logFbEvent(getContext(), "Write5Comment");
            if (mData.commentCounter == 10)
                TrackerHub.logFbEvent(getContext(), "Write10Comment");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("counterCommentBaBeArticle", mData.commentCounter);
            editor.apply();
        }
    }

    public byte getSettingShowPic() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return 0;
        }

        return mData.settingShowPic;
    }

    public boolean shouldShowPic() {
        boolean result ;
        // Reads the snapshot directly without loading it, so a getter or loadCache must have
        // filled mData first. Value 2 asks AppUtils for the current Wi-Fi state on every call.
        switch (mData.settingShowPic) {
            case 1:
                result = false;
                break;
            case 2:
                result = AppUtils.isWifiConnected(getContext());
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    public byte getFilterComment() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return 1;
        }

        return mData.filterComment;
    }

    public byte getDetailArticleViewer() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return 2;
        }

        return mData.detailArticleViewer;
    }

    /**
     * When loadCache fails for lack of memory, only the preference is written. The snapshot stays
     * null and later picks up the new stored value when it loads. Every cached setter below
     * follows this pattern.
     */
    public void setCategory(int category) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.category = category;
        }
        else
            mData.category = category;

        // The write happens whatever loadCache returned, so the stored value always reflects the
        // last setter call.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("category", category);
        editor.apply();
    }

    public void setCategoryColor(String color) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.categoryColor = color;
        }
        else
            mData.categoryColor = color;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("categoryColor", color);
        editor.apply();
    }

    public void setFontSize(byte tSize) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.fontSize = tSize;
        }
        else
            mData.fontSize = tSize;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("fontsize", tSize);
        editor.apply();
    }

    public void setWidgetTransparency(byte transparency) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("widgettransparency", transparency);
        editor.apply();
    }

    public void setWidgetRefreshInterval(long interval) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("widgetrefinterval", interval);
        editor.apply();
    }

    public void setWidgetArticleCategory(int categoryId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("widgetarticlecategory", categoryId);
        editor.apply();
    }

    public void setViewMode(byte viewMode) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.viewMode = viewMode;
        }
        else
            mData.viewMode = viewMode;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("viewmode", viewMode);
        editor.apply();
    }

    public void setUserId(int userId) {
        if (mData == null) {
            // check available heap size
            if (loadCache() != ResultCode.KErrNoMemory)
                mData.userId = userId;
        }
        else
            mData.userId = userId;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("user_id", userId);
        editor.apply();
    }

    public void setGcmAppVersion(int version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("gcmAppVer", version);
        editor.apply();
    }

    public void setGcmNewIdFlag(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gcmNewIdFlag", flag);
        editor.apply();
    }

    public void setNotifRingtoneUri(Uri notifRingtoneUri) {
        SharedPreferences.Editor editor = prefs.edit();
        // The Uri must be non-null, since toString is called on it.
        editor.putString("notifRingtoneUri", notifRingtoneUri.toString());
        editor.apply();
    }

    public void setNotifComment(boolean notifComment) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifComment", notifComment);
        editor.apply();
    }

    public boolean isCommentReloadPending() {
        return prefs.getBoolean("commentReloadPending", false);
    }

    public void setCommentReloadPending(boolean commentReloadPending) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("commentReloadPending", commentReloadPending);
        editor.apply();
    }

    public void setNotifCommentSound(boolean notifCommentSound) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifCommentSound", notifCommentSound);
        editor.apply();
    }

    public void setNotifCommentVibrate(boolean notifCommentVibrate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifCommentVibrate", notifCommentVibrate);
        editor.apply();
    }

    public void setNotifCommentLight(boolean notifCommentLight) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifCommentLight", notifCommentLight);
        editor.apply();
    }

    public void setNotifBreakingNews(boolean notifBreakingNews) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifBreakingNews", notifBreakingNews);
        editor.apply();
    }

    public void setNotifBreakingNewsSound(boolean notifBreakingNewsSound) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifBreakingNewsSound", notifBreakingNewsSound);
        editor.apply();
    }

    public void setNotifBreakingNewsVibrate(boolean notifBreakingNewsVibrate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifBreakingNewsVibrate", notifBreakingNewsVibrate);
        editor.apply();
    }

    public void setNotifBreakingNewsLight(boolean notifBreakingNewsLight) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifBreakingNewsLight", notifBreakingNewsLight);
        editor.apply();
    }

    public void setNotifBreakingNewsLastId(long notifBreakingNewsLastId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("notifBreakingNewsLastId", notifBreakingNewsLastId);
        editor.apply();
    }

    public void setNotifReplyCommentLastId(long notifReplyCommentLastId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("notifReplyCommentLastId", notifReplyCommentLastId);
        editor.apply();
    }

    public void setNotifTopicLastId(long notifTopicLastId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("notifTopicLastId", notifTopicLastId);
        editor.apply();
    }

    public void setAnnouncementLastId(String lastId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("announcementLastId", lastId);
        editor.apply();
    }

    public void setAnnouncementOnHide(boolean onHide) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("announcementOnHide", !onHide);
        editor.apply();
    }

    public void setAnnouncementLastVersion(long lastVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("announcementLastVersion", lastVersion);
        editor.apply();
    }

    public void setAppVersionCheckTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_appversion_check", time);
        editor.apply();
    }

    public void setSettingShowPic(byte tShowPic) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.settingShowPic = tShowPic;
        }
        else
            mData.settingShowPic = tShowPic;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("setting_show_pic", tShowPic);
        editor.apply();
    }

    public void setFilterComment(byte tFilterComment) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.filterComment = tFilterComment;
        }
        else
            mData.filterComment = tFilterComment;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("settingFilterComment", tFilterComment);
        editor.apply();
    }

    public void setDetailArticleViewer(byte tDetailArticleViewer) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.detailArticleViewer = tDetailArticleViewer;
        }
        else
            mData.detailArticleViewer = tDetailArticleViewer;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("detailArticleViewer", tDetailArticleViewer);
        editor.apply();
    }

    private void recordTrimTime(int level) {
        if (Build.VERSION.SDK_INT < 18) {
            if (trimTimesFallback == null) {
                trimTimesFallback = new HashMap<>();
            }
            trimTimesFallback.put(level, System.currentTimeMillis());
        }
        else {
            if (trimTimes == null) {
                trimTimes = new SparseLongArray();
            }
            trimTimes.put(level, System.currentTimeMillis());
        }
    }

    public void setBabeShowSelection(boolean show) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.showSelection = show;
        }
        else
            mData.showSelection = show;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("babe_show_selection", show);
        editor.apply();
    }

    public void disableCitySelection() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("babe_show_city_selection"+LocalePrefs.getLocaleId(getContext()), false);
        editor.apply();
    }

    /**
     * The cache keeps the caller's array itself, so later changes to it show through
     * getCategoryOrder. catOrder must be non-null because its length is read below.
     */
    public void setCategoryOrder(int[] catOrder) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.categoryOrder = catOrder;
        } else
            mData.categoryOrder = catOrder;

        StringBuilder sb = new StringBuilder();
        // The elements are joined with commas and no trailing comma, for example {3, 1, 7} becomes
        // "3,1,7", which is the form loadCache splits.
        for (int i=0; i<catOrder.length; i++) {
            sb.append(catOrder[i]);
            if (i < catOrder.length-1)
                sb.append(",");
        }

        AppLogger.log("sorting", "sorting saving: "+ sb.toString());

        SharedPreferences.Editor editor = prefs.edit();
        // Writes under the current locale's key only. Other locales keep their own orders.
        editor.putString("localeCatOrder_"+ LocalePrefs.getLocaleId(context), sb.toString());
        editor.apply();
    }

    public void setSearchFilmCity(String filmCity) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_film_city", filmCity);
        editor.apply();
    }

    public void setLocalCity(String localCity) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_local_city"+LocalePrefs.getLocaleId(getContext()), localCity);
        editor.apply();
    }

    /**
     * Clears the in-memory order and leaves the stored per-locale order untouched.
     */
    public void clearCategoryOrder() {
        if (mData == null) {
            // check available heap size
            if (loadCache() != ResultCode.KErrNoMemory)
                mData.categoryOrder = null;
        }
        else
            mData.categoryOrder = null;
    }

    /**
     * Reads the dash-separated review state and pads it with trailing fields, re-splitting after
     * each append. A stored three-field value "a-b-c" becomes "a-b-c-0", then "a-b-c-0-0", then
     * "a-b-c-0-0-5" before parsing. When nothing is stored, FrequencyCap's own default string is
     * used.
     */
    public FrequencyCap getReviewIndex() {
        String getIndex = prefs.getString("babe_review_index", new FrequencyCap().toString());

        if (getIndex.split("-").length < 4)
            getIndex = getIndex + "-" + 0;

        if (getIndex.split("-").length < 5)
            getIndex = getIndex + "-" + 0;

        if (getIndex.split("-").length < 6)
            getIndex = getIndex + "-" + 5;

        return FrequencyCap.parse(getIndex);
    }

    public boolean checkReviewEnabled() {
        FrequencyCap revIdx = getReviewIndex();

        AppLogger.log("babe_review_index", "revindex before: enable: " + revIdx.isPrimaryAvailable() + ", open_counter: " + revIdx.getPrimaryLeft() + ", period:  " + revIdx.getCount() + ", star: " + revIdx.getAttempts() + ", read_counter_enable: " + revIdx.isSecondaryUsed() + ", read_counter: " + revIdx.getSecondaryLeft());

        boolean result;
        // The state left by tryConsume is written back whether it returns true or false, so every
        // check moves the stored state.
        result = revIdx.tryConsume();

        // apply updates the in-memory preferences at once, so a following getReviewIndex in any
        // review method sees this value even before the disk write finishes.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_review_index", revIdx.toString());
        editor.apply();

        AppLogger.log("babe_review_index", "revindex after: enable: " + revIdx.isPrimaryAvailable() + ", open_counter: " + revIdx.getPrimaryLeft() + ", period:  " + revIdx.getCount() + ", star: " + revIdx.getAttempts() + ", read_counter_enable: " + revIdx.isSecondaryUsed() + ", read_counter: " + revIdx.getSecondaryLeft());

        return result;
    }

    /**
     * Like the review methods below, this is a read, one change, write back on the same key. Each
     * call starts from the latest stored state.
     */
    public void resetReviewPeriod() {
        FrequencyCap revIdx = getReviewIndex();
        revIdx.decrementPrimary();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_review_index", revIdx.toString());
        editor.apply();
    }

    public void advanceReviewState() {
        FrequencyCap revIdx = getReviewIndex();
        revIdx.decrementSecondary();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_review_index", revIdx.toString());
        editor.apply();
    }

    public void setReviewStar(int star) {
        FrequencyCap revIdx = getReviewIndex();
        revIdx.setAttempts(star);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_review_index", revIdx.toString());
        editor.apply();
    }

    public void resetReview() {
        FrequencyCap revIdx = getReviewIndex();
        // Both flags are cleared, and the other fields are written back as they were read.
        revIdx.setPrimaryAvailable(false);
        revIdx.setSecondaryUsed(false);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_review_index", revIdx.toString());
        editor.apply();
    }

    public void markReviewDone() {
        FrequencyCap revIdx = getReviewIndex();
        revIdx.reset();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_review_index", revIdx.toString());
        editor.apply();
    }

    public boolean isShowSelection() {
        // Unlike most getters, this returns false on any load result other than KErrNone. After
        // KErrNotSupported, mData is still set, so the next call returns the partly loaded value.
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNone)
                return false;
        }

        return mData.showSelection;
    }

    /**
     * Loading the snapshot here only decides the false-on-no-memory case. The answer itself comes
     * from the per-locale preference, which defaults to true until disableCitySelection stores
     * false.
     */
    public boolean isCitySelectionShown() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory)
                return false;
        }
        return prefs.getBoolean("babe_show_city_selection"+LocalePrefs.getLocaleId(getContext()), true);
    }

    public void setNotifAvailable(boolean availableFlag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifAvailable", availableFlag);
        editor.apply();
    }

    public void setNotifLastAppVersion(int version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("notifLastAppVersion", version);
        editor.apply();
    }

    public String getAudienceClusterId() {
        // Read for the current locale, while setAudienceClusterId writes for whatever locale id it
        // is given.
        return prefs.getString("audienceClusterId_"+LocalePrefs.getLocaleId(context), "");
    }

    public void setAudienceClusterId(String clusterId, String localeId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("audienceClusterId_" + localeId, clusterId);
        editor.apply();
    }

    public LoginData getLoginData() {
        // An absent or empty entry for the current locale gives null. Otherwise a new LoginData is
        // filled from the stored JSON.
        String json = prefs.getString("localeLoginData_"+LocalePrefs.getLocaleId(context), "");
        if (json.isEmpty()) {
            return null;
        } else {
            final LoginData data = new LoginData();
            LoginData.fillFromJson(json, data);
            return data;
        }
    }

    /**
     * The locale id is passed in, so data can be saved for a locale other than the one
     * getLoginData reads.
     */
    public void setLoginData(LoginData loginData, String localeId) {
        String json = LoginData.toJson(loginData);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("localeLoginData_" + localeId, json);
        editor.apply();
    }

    public void removeLoginData(String localeId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("localeLoginData_" + localeId);
        editor.apply();
    }

    /**
     * Toggles a topic. If a case-insensitive match is already pinned, the first match is removed.
     * Otherwise the topic is inserted at the front. The whole list is then serialized back to one
     * key.
     */
    public void addPinnedTopic(String topic) {
        ArrayList<String> pinnedTopics = getPinnedTopics();

        if(pinnedTopics == null) pinnedTopics = new ArrayList<>();
        // isPinnedTopic reads and deserializes the list again on its own, separate from the copy
        // loaded above that gets modified and saved.
        if(isPinnedTopic(topic)) {
            removePinnedTopic(pinnedTopics, topic);
        } else {
            pinnedTopics.add(0, topic);
        }

        String json = SerializationUtil.serialize(pinnedTopics);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_pinned_topic", json);
        editor.apply();
    }

    /**
     * Compares lowercased forms under the default locale and skips empty entries. Only the first
     * match is removed.
     */
    private void removePinnedTopic(ArrayList<String> pinnedTopics, String topic) {
        if (pinnedTopics != null) {
            for(int i=0; i<pinnedTopics.size(); i++) {
                String topic_item = pinnedTopics.get(i);
                if(!topic_item.isEmpty() && topic_item.toLowerCase(Locale.getDefault()).equals(topic.toLowerCase(Locale.getDefault()))) {
                    pinnedTopics.remove(i);
                    break;
                }
            }
        }
    }

    public ArrayList<String> getPinnedTopics() {
        // A missing key falls back to a serialized empty list. A deserialized null also becomes an
        // empty list, so this never returns null.
        final String json = prefs.getString("babe_pinned_topic", SerializationUtil.serialize(new ArrayList<String>()));
        ArrayList<String> pinnedTopics = (ArrayList<String>) SerializationUtil.deserialize(json);
        return (pinnedTopics == null ? new ArrayList<String>() : pinnedTopics);
    }

    public boolean isPinnedTopic(String topic) {
        ArrayList<String> pinnedTopics = getPinnedTopics();

        if (pinnedTopics != null) {
            for (String topic_item : pinnedTopics) {
                // The match ignores case, so "News" and "news" count as the same pinned topic.
                boolean pinned = !topic_item.isEmpty() && topic_item.toLowerCase(Locale.getDefault()).equals(topic.toLowerCase(Locale.getDefault()));
                if (pinned)
                    return true;
            }
        }
        return false;
    }

    /**
     * Entries are lowercased with the default locale. A new entry goes to the front, and the list
     * is capped at 10 by dropping the last, oldest one. A repeated entry is moved to the front.
     * For example, adding "K" to ten entries a to j gives k, a, …, i.
     */
    public void addSearchHistory(String filter) {
        ArrayList<String> searchHistory = getSearchHistory();

        if (searchHistory == null) searchHistory = new ArrayList<>();
        if(!searchHistory.contains(filter.toLowerCase())) {
            searchHistory.add(0, filter.toLowerCase());

            if(searchHistory.size() > 10) {
                searchHistory.remove(searchHistory.size()-1);
            }
        } else {
            // remove(Object) drops only the first equal element. That is the only one present,
            // because entries are added only when absent.
            searchHistory.remove(filter.toLowerCase());
            searchHistory.add(0, filter.toLowerCase());
        }

        String json = SerializationUtil.serialize(searchHistory);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("babe_search_history", json);
        editor.apply();
    }

    public ArrayList<String> getSearchHistory() {
        final String json = prefs.getString("babe_search_history", SerializationUtil.serialize(new ArrayList<String>()));
        ArrayList<String> searchHistory = (ArrayList<String>) SerializationUtil.deserialize(json);
        return (searchHistory == null ? new ArrayList<String>() : searchHistory);
    }

    public void setSearchFilter(int type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("babe_search_filter", type);
        editor.apply();
    }

    public int getSearchFilter() {
        return prefs.getInt("babe_search_filter", 0);
    }

    public boolean checkAppVersionChanged() {
        boolean isChanged;
        // The stored value is the version name, not the code. An empty value means no version was
        // ever saved, which marks a first run.
        String oldVer = prefs.getString("appversion", "");
        try { firstRun = oldVer.isEmpty(); } catch(Exception e) {  firstRun = true; }
        String curVer = AppUtils.getVersionName(getContext());
        try {
            isChanged = !oldVer.equals(curVer);

            // An unchanged version returns early without writing anything.
            if (!isChanged)
                return false;
        }
        catch (Exception e) {
            // If the comparison throws, the in-memory category order is cleared only when the
            // snapshot exists, and the result is false.
            if (mData != null)
                clearCategoryOrder();
            return false;
        }

        // Migration and key cleanup run only on upgrades, not on a fresh install. Migration must
        // come first, because the cleanup removes the legacy keys it copies.
        if (!firstRun) {
            applyLegacyMigration();
            removeObsoleteKeys();
        }

        // save the preference here
        MoEHelper.getInstance(context).setExistingUser(prefs.contains("appversion"));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appversion", curVer);
        editor.apply();
        // Always true at this point, since the unchanged case returned earlier.
        return isChanged;
    }

    public String getRecLogType() {
        return prefs.getString("recLogType", "");
    }

    public void setRecLogType(String type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("recLogType", type);
        editor.apply();
    }

    public boolean hasToken() { return !getToken().isEmpty(); }

    public boolean hasFbId() { return !getFbId().isEmpty(); }

    public boolean hasGplusId() { return !getGplusId().isEmpty(); }

    public void saveLoginUser(final LoginData data) {
        // Writes go through the instance from Managers.getPrefManager rather than through this
        // object. Their snapshot updates reach this instance's cache only when both are the same
        // object.
        Managers.getPrefManager().setBabeShowSelection(false);

        // A null data only turns off the selection flag. Otherwise every login field is stored,
        // the user id is stored globally and for the current locale, and the id is sent to both
        // trackers.
        if (data != null) {
            AppSettings setting = Managers.getPrefManager();
            setting.setUserId(data.babeId);
            setting.setLocaleUserId(LocalePrefs.getLocaleId(context), data.babeId);
            setting.setUserId(data.babeId);
            setting.setFbId(data.fbId);
            setting.setGplusId(data.gpId);
            setting.setEmail(data.email);
            setting.setGplusEmail(data.gpEmail);
            setting.setName(data.babeName);
            setting.setGender(data.gender);
            setting.setBirthday(data.birthday);
            setting.setAgeRange(data.ageRange);
            setting.setToken(data.babeToken);
            setting.setAvatar(data.babeAvatar);
            setting.setUserStatus(data.userType);

            TrackerHub.logAction(context, String.valueOf(data.babeId));
            TrackerHub.logFirebaseEvent(context, String.valueOf(data.babeId));
        }
    }

    /**
     * Running both clears gives a full logout. After the first clear, fb id and email may remain.
     * The second clear empties them, and with the Google+ fields already empty, the user id resets
     * to -1 and the status to 0.
     */
    public void clearLoginSessions() {
        clearEmailSession();
        clearGplusSession();
    }

    /**
     * Clears the Google+ fields, name, avatar and token, but keeps fb id and email.
     */
    public void clearEmailSession() {
        setGplusId("");
        setGplusEmail("");
        setName("");
        setAvatar("");
        setToken("");

        if (mData == null) loadCache();

        // The login is reset when the snapshot cannot be loaded, or when neither fb id nor email
        // is left to stay logged in with.
        if (mData == null || (getFbId().isEmpty() && getEmail().isEmpty())) {
            setUserId(-1); //resetting login user
            setUserStatus(0); //resetting user status
        }
    }

    /**
     * The mirror of clearEmailSession: it clears fb id and email and resets the user only when no
     * Google+ id or email remains.
     */
    public void clearGplusSession() {
        setFbId("");
        setEmail("");
        setName("");
        setAvatar("");
        setToken("");

        if (mData == null) loadCache();

        if (mData == null || (getGplusId().isEmpty() && getGplusEmail().isEmpty())) {
            setUserId(-1); //resetting login user
            setUserStatus(0); //resetting user status
        }
    }

    /**
     * Uses a flag key per version code. The first call for a code stores the flag and removes the
     * flags for every lower code from 1 up. It returns true only on that first call, and only when
     * checkAppVersionChanged earlier found a stored version, that is, firstRun is false.
     */
    public boolean checkVersionCodeFirstRun() {
        boolean ret = true;
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            String currentVerCodeStr = "babe_version_" + String.valueOf(currentVersionCode);
            ret = prefs.getBoolean(currentVerCodeStr, false);
            if (!ret) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(currentVerCodeStr, true);
                // For version code 42 this removes the flags for codes 1 through 41, so only the
                // current flag remains.
                for (int i=1; i<currentVersionCode; i++) {
                    String verCodeStr = "babe_version_" + String.valueOf(i);
                    editor.remove(verCodeStr);
                }
                editor.apply();
            }
            // For example, on an upgrade to code 42 with no flag yet, ret is false and firstRun is
            // false, so the result is true. A second call finds the flag and gives false.
            ret = !ret && !firstRun;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package cannot be found, the result is false and no flag is written.
            ret = false;
        }
        return ret;
    }

    public void setAppOfTheDayEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("app_of_the_day_enabled_key_"+LocalePrefs.getLocaleId(context), enabled);
        editor.apply();
    }

    public boolean isAppOfTheDayEnabled() {
        return prefs.getBoolean("app_of_the_day_enabled_key_"+LocalePrefs.getLocaleId(context), false);
    }

    public void setAdsEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ads_enabled_key", enabled);
        editor.apply();
    }

    public boolean isAdsEnabled() {
        return prefs.getBoolean("ads_enabled_key", false);
    }

    public byte getListType() {
        return resolveListType(true);
    }

    // with useCache false the stored list type is returned as is
    public byte resolveListType(boolean useCache) {
        // The start value is 1 on tablets and 0 on phones. With useCache true, a tablet always
        // gets 1, and this is also the result when the snapshot cannot be allocated.
        byte listType = (byte) (AppUtils.isTablet() ? 1 : 0);
        if (mData == null) {
            // check available heap size
            if (loadCache() == ResultCode.KErrNoMemory) {
                return listType;
            }
        }

        // With useCache false, the stored choice (0, 1 or 2) comes back unresolved, with no check
        // of heap or network.
        if (!useCache) {
            return mData.articleListType;
        }

        // On phones, stored 1 gives 1 only on a large heap, and stored 2 gives 1 only while on
        // Wi-Fi. Any other case gives 0. For example, stored 2 off Wi-Fi gives 0.
        if (!AppUtils.isTablet()) {
            if (mData.articleListType == 1) {
                if (AppUtils.isLargeHeap(getContext()))
                    listType = 1;
            }
            else if (mData.articleListType == 2) {
                if (AppUtils.isWifiConnected(getContext()))
                    listType = 1;
            }
        }

        return listType;
    }

    public void setListType(byte listType) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.articleListType = listType;
        }
        else
            mData.articleListType = listType;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("article_list_type", listType);
        editor.apply();
    }

    public void setErrorMessageShort(String errorMsg) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("error_message_short", errorMsg);
        editor.apply();
    }

    public String getErrorMessageShort() {
        return prefs.getString("error_message_short", "");
    }

    public void setErrorMessageLong(String errorMsg) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("error_message_long", errorMsg);
        editor.apply();
    }

    public String getErrorMessageLong() {
        return prefs.getString("error_message_long", "");
    }

    public void setErrorMessageDebug(String errorMsg) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("error_message_debug", errorMsg);
        editor.apply();
    }

    public String getErrorMessageDebug() {
        return prefs.getString("error_message_debug", "");
    }

    public void setAnalyticsSwitch(boolean enabled) {
        if(mData == null) {
            // check available heap size
            if(loadCache() != ResultCode.KErrNoMemory)
                mData.analyticsSwitch = enabled;
        }
        else
            mData.analyticsSwitch = enabled;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("analytics_switch", enabled);
        editor.apply();
    }

    public boolean isAnalyticsSwitch() {
        if(mData == null) {
            // check available heap size
            if(loadCache() == ResultCode.KErrNoMemory) {
                return false;
            }
        }

        return mData.analyticsSwitch;
    }

    /**
     * Uses the context passed in, not the stored one, for the build check, the version code and
     * resetting the index.
     */
    public String getManifestUrl(Context context) {
        byte apiIndex;
        if (mData == null) {
            AppLogger.log("ManifestUrl", "mData null");
            // check available heap size
            if (loadCache() == ResultCode.KErrNoMemory) {
                AppLogger.log("ManifestUrl", "TError.KErrNoMemory");
                apiIndex = (byte)0;
            } else {
                AppLogger.log("ManifestUrl", "mData.apiManifestIndex: " + mData.apiManifestIndex);
                apiIndex = mData.apiManifestIndex;
            }
        } else {
            AppLogger.log("ManifestUrl", "mData.apiManifestIndex: " + mData.apiManifestIndex);
            apiIndex = mData.apiManifestIndex;
        }

        // Pre-release builds honor the stored index: 0 gives the i5 path, and any other value
        // gives the b2 path. The host comes from getApiHost and the version code is appended as a
        // query value.
        if (AppUtils.isPreReleaseBuild(context)) {
            AppLogger.log("ManifestUrl", "debug mode");
            if (apiIndex == 0) {
                AppLogger.log("ManifestUrl", "api: " + String.format(Locale.getDefault(), "http://%s/api/i5/init?platform=android&ver=%d", getApiHost(), AppUtils.getVersionCode(context)));
                return String.format(Locale.getDefault(), "http://%s/api/i5/init?platform=android&ver=%d", getApiHost(), AppUtils.getVersionCode(context));
            } else {
                AppLogger.log("ManifestUrl", "api: " + String.format(Locale.getDefault(), "http://%s/api/b2/init?platform=android&ver=%d", getApiHost(), AppUtils.getVersionCode(context)));
                return String.format(Locale.getDefault(), "http://%s/api/b2/init?platform=android&ver=%d", getApiHost(), AppUtils.getVersionCode(context));
            }
        } else {
            // Release builds always use the i5 path. A stored index of 1 is reset to 0, which also
            // clears the cached manifest. Other non-zero values are left stored as they are.
            if (apiIndex == 1) {
                AppLogger.log("ManifestUrl", "API was on test");
                setManifestIndex(context, 0);
            }
            AppLogger.log("ManifestUrl", "api: " + String.format(Locale.getDefault(), "http://%s/api/i5/init?platform=android&ver=%d", getApiHost(), AppUtils.getVersionCode(context)));
            return String.format(Locale.getDefault(), "http://%s/api/i5/init?platform=android&ver=%d", getApiHost(), AppUtils.getVersionCode(context));
        }
    }

    /**
     * Host of the manifest URL, which may carry a port; the start and the tests point it at a
     * loopback server.
     */
    public String getApiHost() {
        return prefs.getString("api_host", "api.newsportal.example");
    }

    /**
     * The index is narrowed to byte in the snapshot but stored as the full int.
     */
    public void setManifestIndex(Context context, int apiIndex) {
        AppLogger.log("ManifestUrl", "set: " + apiIndex);
        if (mData == null) {
            // check available heap size
            if (loadCache() != ResultCode.KErrNoMemory)
                mData.apiManifestIndex = (byte)apiIndex;
        } else
            mData.apiManifestIndex = (byte)apiIndex;

        // The write happens even when the snapshot cannot be loaded. The next loadCache then picks
        // up the new index.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("api_manifest_index", apiIndex);
        editor.apply();

        // clear the cached manifest
        ManifestStore.clearManifestCache(context);
    }

    /**
     * Runs only from checkAppVersionChanged on an upgrade, and before removeObsoleteKeys deletes
     * the legacy keys it reads.
     */
    private void applyLegacyMigration() {
        SharedPreferences.Editor editor = prefs.edit();
        // Copies the pre-locale category order and cluster id into keys for the current locale.
        // An absent legacy value leaves the per-locale key untouched.
        if (prefs.contains("babe_category_order"))
            editor.putString("localeCatOrder_"+ LocalePrefs.getLocaleId(context), prefs.getString("babe_category_order", null));
        if (prefs.contains("babeAudienceClusterId"))
            editor.putString("audienceClusterId_"+ LocalePrefs.getLocaleId(context), prefs.getString("babeAudienceClusterId", null));
        editor.apply();

        // apply has already updated the in-memory preferences, so this reload reads the migrated
        // per-locale category order into the snapshot.
        loadCache();
    }

    /**
     * Each listed key is removed only if present, and all removals go out in one apply. Any
     * exception is printed and swallowed, so a failed cleanup does not stop the version-change
     * handling.
     */
    private void removeObsoleteKeys() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (prefs.contains("babe_first_login")) editor.remove("babe_first_login");
            if (prefs.contains("isDefCatLoaded")) editor.remove("isDefCatLoaded");
            if (prefs.contains("app_language")) editor.remove("app_language");
            if (prefs.contains("ec_last_update")) editor.remove("ec_last_update");
            if (prefs.contains("isChatOnChecked")) editor.remove("isChatOnChecked");
            if (prefs.contains("countryCodeNew")) editor.remove("countryCodeNew");
            if (prefs.contains("linkToFacebook")) editor.remove("linkToFacebook");
            if (prefs.contains("specialCat")) editor.remove("specialCat");
            if (prefs.contains("generalCat")) editor.remove("generalCat");
            if (prefs.contains("data_extracted")) editor.remove("data_extracted");
            if (prefs.contains("data_compressed")) editor.remove("data_compressed");
            if (prefs.contains("generalCat")) editor.remove("generalCat");
            if (prefs.contains("recentCat")) editor.remove("recentCat");
            // These two legacy keys are removed only after applyLegacyMigration has copied their
            // values to the per-locale keys.
            if (prefs.contains("babe_category_order")) editor.remove("babe_category_order");
            if (prefs.contains("babeAudienceClusterId")) editor.remove("babeAudienceClusterId");
            if (prefs.contains("babe_event_city")) editor.remove("babe_event_city");
            editor.apply();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
