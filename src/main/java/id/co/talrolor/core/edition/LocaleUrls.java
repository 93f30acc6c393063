/*
 * Memoizes four per-locale URLs from UrlManager: API base, assets source, web and tracking. Each
 * has its own pair of static fields holding the id last looked up and its result. A getter calls
 * UrlManager only when the requested id differs from the stored one or the stored URL is null. The
 * getSelected variants pass the id from LocalePrefs.
 */
package id.co.talrolor.core.edition;

import android.content.Context;

import id.co.a.util.Logger;

public class LocaleUrls {

    /**
     * The id paired with baseUrl. The assets, web and tracker caches keep their own ids, so a
     * locale switch refreshes each URL separately on its next request.
     */
    private static String lastLocaleId = "";

    private static String baseUrl = null;
    private static String assetsLocaleId = "";
    private static String assetsUrl = null;
    private static String webLocaleId = "";
    private static String webUrl = null;
    private static String trackerLocaleId = "";
    private static String trackerUrl = null;

    /**
     * The != test compares String references, so an equal id held in a different String object
     * also causes a fresh lookup. UrlManager returns an empty string, not null, when nothing
     * matches, so a not-found result stays cached for that id. A manifest saved later is not
     * consulted until the id changes.
     */
    public static String getBaseUrl(final Context aContext, final String aLocaleId) {
        Logger.log("LocaleManager", "locId: " + aLocaleId);
        if (lastLocaleId != aLocaleId) {
            Logger.log("LocaleManager", "get new getBaseUrlBasedOnLocaleId (change locale)");
            lastLocaleId = aLocaleId;
            baseUrl = UrlManager.getBaseUrlForLocale(aContext, aLocaleId);
        } else if (baseUrl == null) {
            Logger.log("LocaleManager", "get new getBaseUrlBasedOnLocaleId (mBaseUrl is null)");
            baseUrl = UrlManager.getBaseUrlForLocale(aContext, aLocaleId);
        }
        return baseUrl;
    }

    public static String getSelectedBaseUrl(Context aContext) {
        return getBaseUrl(aContext, LocalePrefs.getLocaleId(aContext));
    }

    /**
     * Same caching rule as getBaseUrl, applied to the locale's assets source.
     */
    public static String getAssetsCdnUrl(final Context aContext, final String aLocaleId) {
        Logger.log("LocaleManager", "locId: " + aLocaleId);
        if (assetsLocaleId != aLocaleId) {
            Logger.log("LocaleManager",
                    "get new getAssetsCdnUrlBasedOnSelectedLocaleId (change locale)");
            assetsLocaleId = aLocaleId;
            assetsUrl = UrlManager.getAssetsCdnUrlForLocale(aContext, aLocaleId);
        } else if (assetsUrl == null) {
            Logger.log("LocaleManager",
                    "get new getAssetsCdnUrlBasedOnSelectedLocaleId (mAssetUrl is null)");
            assetsUrl = UrlManager.getAssetsCdnUrlForLocale(aContext, aLocaleId);
        }
        return assetsUrl;
    }

    public static String getWebUrl(final Context aContext, String aLocaleId) {
        Logger.log("LocaleManager", "locId: " + aLocaleId);
        if (webLocaleId != aLocaleId) {
            Logger.log("LocaleManager", "get new getWebUrlBasedOnSelectedLocatedId (change locale)");
            webLocaleId = aLocaleId;
            webUrl = UrlManager.getWebUrlForLocale(aContext, aLocaleId);
        } else if (webUrl == null) {
            Logger.log("LocaleManager", "get new getWebUrlBasedOnSelectedLocatedId (mWebUrl is null)");
            webUrl = UrlManager.getWebUrlForLocale(aContext, aLocaleId);
        }
        return webUrl;
    }

    public static String getSelectedWebUrl(Context aContext) {
        return getWebUrl(aContext, LocalePrefs.getLocaleId(aContext));
    }

    /**
     * Same rule for the tracking URL, which UrlManager takes from the language's log entry.
     */
    public static String getTrackingUrl(Context aContext, String aLocaleId) {
            Logger.log("LocaleManager", "lodId: " + aLocaleId);
            if (trackerLocaleId != aLocaleId) {
                Logger.log("LocaleManager",
                        "get new getTrackingUrlBasedOnSelectedLocatedId (change locale)");
                trackerLocaleId = aLocaleId;
                trackerUrl = UrlManager.getTrackingUrlForLocale(aContext, aLocaleId);
            } else if (trackerUrl == null) {
                Logger.log("LocaleManager",
                        "get new getTrackingUrlBasedOnSelectedLocatedId (mTrackerUrl is null)");
                trackerUrl = UrlManager.getTrackingUrlForLocale(aContext, aLocaleId);
            }
            return trackerUrl;
    }

    public static String getSelectedTrackingUrl(Context aContext) {
        return getTrackingUrl(aContext, LocalePrefs.getLocaleId(aContext));
    }

}
