/*
 * Routes a target string to an app screen, chosen by a numeric action code: dispatch sends it to
 * in-app navigation, to a search, or to an internal web page. For in-app navigation, openTarget
 * compares the lower-cased target with fixed keys in a set order. Tab and section keys bring up
 * MainActivity and then broadcast a pair of numbers saying which part of it to show. Category,
 * trend and special prefixes parse colon-separated parts of the target and open their own list
 * screens. A local-tab target may also store a city in preferences before home opens.
 */
package id.co.quavinia.core.model;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import id.co.quavinia.core.Category;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.JItemLocalCity;
import id.co.quavinia.data.CategoryRepository;
import id.co.quavinia.ui.activity.ArticleListPagerActivity;
import id.co.quavinia.ui.activity.EventArticleListActivity;
import id.co.quavinia.ui.activity.EventWebActivity;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.SearchArticleListActivity;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;

import java.util.List;
import java.util.Locale;

import technology.mainspring.babenews.R;

public class TargetRouter {

    /**
     * Each key is matched with startsWith against the lower-cased target. Any longer target that
     * begins with a key also matches it, and the first matching branch in openTarget wins.
     */
    private final String localTabKey = "tab:local";
    private final String popularTabKey = "tab:popular";
    private final String latestTabKey = "tab:latest";
    private final String categorySectionKey = "section:category";
    private final String socialSectionKey = "section:social";
    private final String mostCommentedTabKey = "tab:most_commented";
    private final String mostCommentsTabKey = "tab:most_comments";
    private final String topCommentatorsTabKey = "tab:top_commentators";
    private final String trendingSectionKey = "section:trending";
    private final String extraSectionKey = "section:extra";
    private final String categoryPrefix = "category:";
    private final String trendPrefix = "trend:";
    private final String specialPrefix = "special:";
    private final int action;
    private final String target;
    private final Activity activity;

    public TargetRouter(final Activity activity, final int action, final String target) {
        this.activity = activity;
        this.action = action;
        // The target is trimmed once here; the prefix checks lower-case it themselves, so search
        // topics and URLs keep their case. A null target throws here.
        this.target = target.trim();
    }

    /**
     * The fragment must be attached to an activity, because every later intent and broadcast goes
     * through the activity taken here.
     */
    public TargetRouter(final Fragment fragment, final int action, final String target) {
        this(fragment.getActivity(), action, target);
    }

    private void openTarget() {
        boolean isOpenHome = false;
        final Intent locator = new Intent();
        // The broadcast carries a "target" extra made of two colon-separated numbers. The home tab
        // keys all start with 0, and the social section and the three comment keys all start with
        // 2.
        locator.setAction("id.co.quavinia.broadcastlocator");

        AppLogger.log("TargetLocator", "target: " + target);
        // A local target has the form tab:local:<cityId>, so tab:local:12 looks up and stores city
        // 12 before home opens. With no third part the index throws
        // ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
        if (target.toLowerCase().startsWith(localTabKey)) {
            selectLocalCity(Integer.parseInt(target.split(":")[2]));
            locator.putExtra("target", "0:3");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith(popularTabKey)) {
            locator.putExtra("target", "0:2");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith(latestTabKey)) {
            locator.putExtra("target", "0:1");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith((categorySectionKey))) {
            locator.putExtra("target", "1:0");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith((socialSectionKey))) {
            locator.putExtra("target", "2:0");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith((mostCommentedTabKey))) {
            // tab:most_commented sends the same value as section:social, so both land on the same
            // place.
            locator.putExtra("target", "2:0");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith((mostCommentsTabKey))) {
            locator.putExtra("target", "2:1");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith((topCommentatorsTabKey))) {
            locator.putExtra("target", "2:2");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith(trendingSectionKey)) {
            locator.putExtra("target", "3:0");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith(extraSectionKey)) {
            locator.putExtra("target", "4:0");
            isOpenHome = true;

        } else if (target.toLowerCase().startsWith(categoryPrefix)) {
            // The last three prefixes open their own screens and leave isOpenHome false, so no
            // home intent or broadcast follows. A target that matches no key does nothing.
            openCategoryArticleList();

        } else if (target.toLowerCase().startsWith(trendPrefix)) {
            openEventArticleList();

        } else if (target.toLowerCase().startsWith(specialPrefix)) {
            openSpecialArticleList();

        }

        if (isOpenHome) {
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and finishes the
            // activities above it, rather than stacking a new one. The broadcast is sent right
            // after the start request.
            final Intent homeIntent = new Intent(activity, MainActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(homeIntent);
            activity.sendBroadcast(locator);
        }
    }

    private void openEventArticleList() {
        // A trend target reads trend:<id>:<text>, so trend:7:Election passes 7 and Election into
        // the menu item, and the title extra is read back from it. Only the third split part is
        // used, so any text after a further colon is dropped.
        final CategoryMenuItem categoryMenuItem = new CategoryMenuItem("", Integer.parseInt(target.split(":")[1]), "",
                target.split(":")[2], 0, "");

        final Intent intent = new Intent(activity, EventArticleListActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.EventArticleListActivity.title", categoryMenuItem.getTitle());
        intent.putExtra("id.co.quavinia.ui.activity.EventArticleListActivity.categoryMenuItem",  categoryMenuItem);

        activity.startActivity(intent);
    }

    private void openSpecialArticleList() {
        // special:5 opens category 5. The tab index comes from KSpecial, not from the target.
        final int categoryId = Integer.parseInt(target.split(":")[1]);
        final int tabIndex = Category.CategoryTab.KSpecial.getCode();

        // A category id of 0 opens nothing.
        if (categoryId != 0) {
            final Intent intent = new Intent(activity, ArticleListPagerActivity.class);
            intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
            intent.putExtra("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_CATEGORY_ID", categoryId);
            intent.putExtra("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_TAB_INDEX", tabIndex);

            activity.startActivity(intent);
        }
    }

    private void openCategoryArticleList() {
        // category:3:1 opens category 3 on tab 1. Both parts are parsed before the database
        // lookup, so a missing tab part throws even when the category is unknown.
        final int categoryId = Integer.parseInt(target.split(":")[1]);
        final int tabIndex = Integer.parseInt(target.split(":")[2]);

        Category thisItem = null;

        // The repository is opened for this single lookup only and closed before any intent is
        // built.
        CategoryRepository repository = new CategoryRepository(activity);
        repository.open();
        thisItem = repository.getCategoryById(categoryId);
        repository.close();

        // An unknown category id or a non-filterable category opens nothing.
        if (thisItem != null && Category.isFilterable(thisItem.getId())) {
            Intent intent = new Intent(activity, ArticleListPagerActivity.class);
            intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", thisItem.getHeaderColor());
            intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
            intent.putExtra("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_CATEGORY_ID", thisItem.getId());
            intent.putExtra("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_TAB_INDEX", tabIndex);
            activity.startActivity(intent);
        }
    }

    /**
     * Stores a city only if the cached list is not blank and contains the id. Otherwise the
     * preference stays as it was.
     */
    private void selectLocalCity(int localCityId) {
        final String defaultCityData = JItemLocalCity.loadCache(activity);
        if (!defaultCityData.trim().equals("")) {
            final List<JItemLocalCity> cities = JItemLocalCity.parseSortedCities(defaultCityData);
            for (final JItemLocalCity city : cities) {
                if (localCityId == city.getCityId()) {
                    // The id and title are joined by an underscore, so city 12 titled North is
                    // saved as 12_North. The loop stops at the first city with that id.
                    Managers.getPrefManager().setLocalCity(String.format(Locale.getDefault(), "%d_%s", city.getCityId(), city.getTitle()));
                    Managers.getPrefManager().disableCitySelection();
                    break;
                }
            }
        }
    }

    private void openSearch() {
        final Intent intent = new Intent(activity, SearchArticleListActivity.class);

        // Publisher -1 is used whenever the target has no numeric publisher part.
        String publisherId = "-1";
        String relatedTopic = target;
        // The target splits at the first semicolon only. 15;football gives publisher 15 and topic
        // football, 15;a;b gives topic a;b, and abc;football keeps publisher -1 with the whole
        // target as the topic.
        if (target.contains(";")) {
            final String[] components = target.split(";", 2);
            publisherId = components[0];
            relatedTopic = components[1];

            try {
                Integer.parseInt(publisherId);
            } catch (Exception ex) {
                publisherId = "-1";
                relatedTopic = target;
            }
        }

        intent.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY", relatedTopic);
        // This parse cannot fail, because publisherId is either -1 or a value that already parsed
        // above.
        intent.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_PUBLISHER_ID", Integer.parseInt(publisherId));
        activity.startActivity(intent);
    }

    private void openWebPage() {
        final Intent intent = new Intent(activity, EventWebActivity.class);
        // The page is shown only in-app, and the URL is the target as given.
        intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.ENABLE_OPEN_EXTERNAL", false);
        intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE", activity.getResources().getString(R.string.txt_internal_browser));
        intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL", target);
        activity.startActivity(intent);
    }

    /**
     * This is the public entry point. Action values other than 1 to 3 do nothing.
     */
    public void dispatch() {
        // 1: in-app target, 2: search, 3: internal web page
        switch (action) {
            case 1:
                openTarget();
                break;

            case 2:
                openSearch();
                break;

            case 3:
                openWebPage();
                break;
        }
    }
}
