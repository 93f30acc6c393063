/*
 * Shows the article lists of the current category as swipeable tabs, with the category and
 * starting tab taken from the launching intent. onCreate stores the intent's category in the
 * preference manager before it builds the ArticleTabsAdapter and title, so both read the requested
 * category. Each page change logs analytics, refreshes the tab strip and resets the list fragment
 * being left. Three display preferences are snapshotted on create and on pause and compared on
 * resume. If any of them differs, the activity relaunches from its own intent.
 */
package id.co.quavinia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;

import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.ContentListManager;
import id.co.quavinia.news.pager.ArticleTabsAdapter;
import id.co.quavinia.ui.component.FontManager;
import id.co.quavinia.ui.fragment.ContentListFragment;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.TrackerHub;

import technology.mainspring.babenews.R;

public class ArticleListPagerActivity extends BaseThemeActivity {
    private AppSettings preferences;
    /**
     * Holds getSettingShowPic as of the last snapshot; a different value on resume forces a
     * relaunch.
     */
    private byte savedTheme;
    /**
     * Holds getFontSize as of the last snapshot; onScrollThresholdPassed refreshes it when it
     * differs.
     */
    private byte savedLanguage;
    /**
     * Holds getViewMode as of the last snapshot, compared on resume.
     */
    private byte savedCategory;
    /**
     * Index of the page shown before the latest selection, so onPageSelected can reset the
     * fragment being left; 0 matches the pager's initial page.
     */
    private int currentPage = 0;

    @Override
    protected void setupContent() {
        //do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager_article_list);
        ContentListManager.getInstance().resetPopularPos();
        setHasTabs(true);
        updateToolbar();

        preferences = Managers.getPrefManager();
        // The title is set here from the stored category and set again below once the extras have
        // replaced that category.
        setTitle(Category.getCategoryTitle(this, "", 0, 0));

        int j;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            j = extras.getInt("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_TAB_INDEX", 0);
            // Persisting the category before the adapter is built lets isNewsPageType and the
            // title use it; a missing extra makes getInt return 0.
            Managers.getPrefManager().setCategory(extras.getInt("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_CATEGORY_ID"));
            AppLogger.log("ArticleListPagerActivity", "open category id: " + extras.getInt("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_CATEGORY_ID"));
            setTitle(Category.getCategoryTitle(this, "", 0, 0));
        }
        else {
            // Without extras the pager opens on the first tab.
            j = 0;
        }

        Typeface localTypeface = FontManager.getInstance(this)
                .loadTypeface(FontManager.getUltraBoldFontName(this));
        tabStrip.setTypeface(localTypeface, 0);

        ViewPager localViewPager = (ViewPager) findViewById(R.id.pager);
        final ArticleTabsAdapter adapter = new ArticleTabsAdapter(this,
                getSupportFragmentManager(),
                Category.isNewsPageType(Managers.getPrefManager().getCategory()));
        localViewPager.setAdapter(adapter);
        // Keeps one page on each side of the visible one alive.
        localViewPager.setOffscreenPageLimit(1);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override public void onPageSelected(int position) {
                String str = Category.getCategoryTitle(ArticleListPagerActivity.this, "", 0, 0);
                if (position == Category.CategoryTab.KTerkini.getCode()) {
                    //untuk selected terkini
                    TrackerHub.logFlurryEventPairs("News Terkini", new Pair<String, String>("Category Name", str));
                    TrackerHub.logGaEventWithLabel(ArticleListPagerActivity.this, TrackerHub.GaAction.KGaNewsListAct, "Select Terkini", str);
                    TrackerHub.logFbEvent(ArticleListPagerActivity.this, "News Terkini - " + str);
                }
                else if (position == Category.CategoryTab.KPopuler.getCode()) {
                    //untuk selected popular
                    TrackerHub.logFlurryEventPairs("News Popular", new Pair<String, String>("Category Name", str));
                    TrackerHub.logGaEventWithLabel(ArticleListPagerActivity.this, TrackerHub.GaAction.KGaNewsListAct, "Select Popular", str);
                }
                else if (position == Category.CategoryTab.KSpecial.getCode()) {
                    //untuk selected special
                    TrackerHub.logGaEventWithLabel(ArticleListPagerActivity.this, TrackerHub.GaAction.KGaNewsListAct, "Select Special", str);
                }
                tabStrip.refreshTabs();
                // currentPage still holds the previous index here, so the page being left is
                // reset; it is updated only afterwards.
                if (adapter.getFragment(currentPage) instanceof ContentListFragment) {
                    ((ContentListFragment) adapter.getFragment(currentPage)).resetState();
                }

                currentPage = position;
                AppUtils.hideKeyboard(tabStrip.getWindowToken(), ArticleListPagerActivity.this);
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //do nothing
            }

            @Override public void onPageScrollStateChanged(int state) {
                //do nothing
            }
        });
        tabStrip.setViewPager(localViewPager);
        // Applied after the strip is bound to the pager; for example EXTRA_TAB_INDEX 2 opens the
        // third tab.
        localViewPager.setCurrentItem(j);
        // Takes the first snapshot so the first onResume compares against the values current at
        // creation.
        onScrollStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If any of the three preferences changed while paused, this relaunches the activity.
        onScrollThresholdPassed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Snapshotting on pause means changes made elsewhere before the next resume are detected.
        onScrollStart();
    }

    @Override
    public void onBackPressed() {
        String str = Managers.getSettingsManager().getCategoryName(Managers.getPrefManager().getCategory());
        TrackerHub.logFlurryEventPairs("News Back", new Pair<String, String>("Category Name", str));
        TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaNewsListAct, "Back", str);
        // The caller always receives RESULT_OK on back, whatever happened on this screen.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onHomeClicked(View view) {
        onBackPressed();
        super.onHomeClicked(view);
    }

    private void onScrollStart() {
        savedTheme = preferences.getSettingShowPic();
        savedCategory = preferences.getViewMode();
        savedLanguage = preferences.getFontSize();
    }

    // Restarts the activity when display settings changed since they were saved
    private void onScrollThresholdPassed() {
        // Example: show-pic saved as 1 and now 0 sets isRecreate; a changed view mode alone also
        // relaunches through the condition below.
        boolean isRecreate = (savedTheme != preferences.getSettingShowPic());

        if (savedLanguage != preferences.getFontSize()) {
            savedLanguage = preferences.getFontSize();
            isRecreate = true;
        }

        if ((savedCategory != Managers.getPrefManager().getViewMode()) || isRecreate) {
            // Copying the launching intent replays the same category and tab extras, so the new
            // instance opens where this one started.
            Intent intent = new Intent(getIntent());
            overridePendingTransition(0, 0);
            startActivity(intent);
            // Finishing removes this instance so only the relaunched one remains.
            finish();
        }
    }
}
