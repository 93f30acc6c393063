/*
 * Sets up Facebook app event logging and routes incoming deep links to screens. handleDeepLink
 * accepts http links to two hosts, or any link with the babe scheme, and dispatches on the path. A
 * single segment opens the news detail screen. Longer paths are walked segment by segment, where
 * keywords consume the segments after them and either store preferences or build the intent to
 * launch. The method returns true when it has handled the link, by starting an activity or only
 * storing data, and false otherwise, including when parsing throws.
 */
package id.co.quavinia.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.ui.activity.EventArticleListActivity;
import id.co.quavinia.ui.activity.NotificationNewsDetailsActivity;
import id.co.quavinia.ui.activity.SearchArticleListActivity;

import java.util.Locale;

import technology.mainspring.babenews.R;

public class DeepLinkHandler {
    /**
     * Initialises the SDK before setting its id and name, then activates app event logging with
     * the id from resources.
     */
    public static void initFacebook(Application application) {
        FacebookSdk.sdkInitialize(application);

        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.setApplicationName("BaBe News");
        AppEventsLogger.activateApp(application, application.getResources().getString(R.string.fb_app_id));
    }

    public static boolean handleDeepLink(Activity activity, Intent fromIntent) {
        Uri uri = fromIntent.getData();

        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            Intent baseIntent = null;

            if ((scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("articles.example")) ||
                    (scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("reader.example")) ||
                    (scheme.equalsIgnoreCase("babe"))) {

                try {

                    // A single segment, such as /12345, goes to the detail screen, which receives
                    // the whole incoming intent including its data.
                    if (uri.getPathSegments().size() == 1) {
                        AppLogger.log("JFacebook", "1 segment path found: " + uri.getLastPathSegment());
                        baseIntent = new Intent(activity, NotificationNewsDetailsActivity.class);
                        baseIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        baseIntent.putExtras(fromIntent);
                        baseIntent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION",
                                "deeplink");
                        baseIntent.removeExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB");

                        baseIntent.setData(fromIntent.getData());
                        // The incoming intent, minus its "id" extra, becomes the activity's own
                        // intent before the detail screen starts with request code 111.
                        fromIntent.removeExtra("id");
                        activity.setIntent(fromIntent);
                        activity.startActivityForResult(baseIntent, 111);
                        // With no categories loaded, the launching activity finishes itself after
                        // starting the detail screen.
                        if (Managers.getSettingsManager().getCategories().size() <= 0) {
                            activity.finish();
                        }

                        return true;

                    } else if (uri.getPathSegments().size() > 1) {
                        AppLogger.log("JFacebook", " > 1 segment path found, total path: " + uri.getPathSegments().size());
                        // Keyword cases advance i past the values they read, and the loop's own
                        // i++ then moves to the next unread segment. A later match replaces
                        // baseIntent, and so does any unrecognised segment, so the last one to set
                        // it wins. For /en/trendId/3/7/Election, "en" sets the detail intent, then
                        // trendId sets the trend intent, and i jumps from 1 to 4 and the loop
                        // ends.
                        for (int i = 0; i < uri.getPathSegments().size(); i++) {

                            AppLogger.log("JFacebook", "data.getPathSegments().get(" + i + ") : " + uri.getPathSegments().get(i));

                            // For /id/acId/77, the cluster id is "77" and its name comes from the
                            // first segment, "id". With exactly three segments the method returns
                            // true at once without starting any screen.
                            if (uri.getPathSegments().get(i).equalsIgnoreCase("acId")) {
                                //handle facebook deep link Audience cluster

                                Managers.getPrefManager().setAudienceClusterId(
                                        uri.getPathSegments().get(i + 1).trim(),
                                        uri.getPathSegments().get(0).trim());

                                AppLogger.log("JFacebook", "JBabeArticleManager.PrefMgr().getAudienceClusterId() : " + Managers.getPrefManager().getAudienceClusterId());

                                if (uri.getPathSegments().size() == 3) {
                                    return true;
                                }

                                i += 1;
                                continue;

                            } else if (uri.getPathSegments().get(i).equalsIgnoreCase("trendId")) {
                                //handle facebook deep link TREND

                                int categoryId = Integer.parseInt(uri.getPathSegments().get(i + 1));
                                // Reads the category id, trend id and trend name from the three
                                // following segments. A non-numeric id or too few segments throws,
                                // is caught below, and the method returns false.
                                int trendId = Integer.parseInt(uri.getPathSegments().get(i + 2));
                                String trendName = uri.getPathSegments().get(i + 3);

                                // The category's name becomes the screen title, while the menu
                                // item carries the trend id and name.
                                String categoryName = Managers.getSettingsManager().getCategoryName(categoryId);

                                CategoryMenuItem menuCategoryTrend = new CategoryMenuItem(null, trendId, "", trendName, 0, "#212121");
                                baseIntent = new Intent(activity, EventArticleListActivity.class);
                                baseIntent.putExtras(fromIntent);
                                baseIntent.removeExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB");
                                baseIntent.putExtra("id.co.quavinia.ui.activity.EventArticleListActivity.categoryMenuItem", menuCategoryTrend);
                                baseIntent.putExtra("id.co.quavinia.ui.activity.EventArticleListActivity.title", categoryName);
                                baseIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                i += 3;
                                continue;

                            } else if (uri.getPathSegments().get(i).equalsIgnoreCase("local")) {
                                //store the local city and open the local news tab

                                int cityId = Integer.parseInt(uri.getPathSegments().get(i + 1));
                                String cityName = uri.getPathSegments().get(i + 2);

                                // Stores the city as id and name joined by an underscore; for
                                // example, /id/local/5/Bandung gives "5_Bandung".
                                Managers.getPrefManager().setLocalCity(String.format(Locale.getDefault(), "%d_%s", cityId, cityName));
                                Managers.getPrefManager().disableCitySelection();

                                // The tab position goes on the activity's current intent because
                                // the local case starts no screen: the check after the loop
                                // returns before baseIntent is used.
                                activity.getIntent().putExtra("id.co.quavinia.ui.fragment.HomeFragment.INTENT_EXTRA_TAB_POSITION", (byte) 3);

                                i += 2;
                                continue;

                            } else if (uri.getPathSegments().get(i).equalsIgnoreCase("search")) {
                                //handle facebook deep link for search

                                baseIntent = new Intent(activity, SearchArticleListActivity.class);
                                // The topic is the segment after "search" and the locale id is the
                                // first segment. This intent does not copy the incoming extras.
                                baseIntent.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY", uri.getPathSegments().get(i + 1));
                                baseIntent.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_LOCALE_ID", uri.getPathSegments().get(0));

                                i += 1;
                                continue;

                            } else {
                                // Any segment that matches no keyword sets the detail screen as
                                // the target, with the full incoming link as its data.
                                baseIntent = new Intent(activity, NotificationNewsDetailsActivity.class);
                                baseIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                baseIntent.putExtras(fromIntent);
                                baseIntent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION",
                                        "deeplink");
                                baseIntent.removeExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB");
                                baseIntent.setData(fromIntent.getData());
                            }
                        }

                        /*
                        *If custom uri set local_news
                        */
                        if (uri.getPathSegments().contains("local")) {
                            // This contains check is case-sensitive, unlike the keyword match in
                            // the loop, so a segment such as "Local" stores the city but does not
                            // stop baseIntent from starting.
                            activity.setIntent(fromIntent);
                            AppLogger.log("JFacebook", "data.getPathSegments().contains(DP_PARAM_LOCAL_NEWS)");
                            return true;
                        }

                        /*
                        *Start the activity resolved from the path segments
                        */
                        if (baseIntent != null) {
                            // These launch steps match the single-segment case: strip "id", swap
                            // in the incoming intent, start with request code 111, and finish when
                            // no categories are loaded.
                            fromIntent.removeExtra("id");
                            activity.setIntent(fromIntent);
                            activity.startActivityForResult(baseIntent, 111);
                            if (Managers.getSettingsManager().getCategories().size() <= 0) {
                                activity.finish();
                            }
                            return true;
                        }

                    }


                } catch (UnsupportedOperationException ex) {
                    // Errors from parsing or indexing the path are only logged, and control falls
                    // through to return false.
                    AppLogger.log("JFacebook", "error: UnsupportedOperationException");
                } catch (NullPointerException ex) {
                    AppLogger.log("JFacebook", "error: NullPointerException");
                } catch (Exception ex) {
                    AppLogger.log("JFacebook", "error: " + ex.getMessage());
                }

            }

        }

        // Reached for other schemes or hosts, links with no path, and multi-segment paths that set
        // no intent.
        return false;
    }

}
