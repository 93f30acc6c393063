/*
 * Shows a user's profile as swipeable tabbed pages, built by ProfileTabsAdapter from the user id
 * passed in the launching intent. The tab strip drives the ViewPager, and each page change resets
 * the state of the fragment being left before the new position is recorded. The tab strip is
 * hidden when a user id is given without the tab-enabling extra. The category preference is
 * captured on resume and written back on stop, so any category change made while this screen is
 * visible is undone when it stops.
 */
package id.co.quavinia.ui.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.appsee.Appsee;

import id.co.quavinia.news.pager.ProfileTabsAdapter;
import id.co.quavinia.ui.fragment.ContentListFragment;
import id.co.quavinia.ui.fragment.BaseFragment;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;

import java.util.Locale;

import technology.mainspring.babenews.R;

public class ProfilePagerActivity extends BaseThemeActivity {

    /**
     * Category preference captured in onResume and written back in onStop; the initial 3 is
     * normally replaced in onResume before onStop runs.
     */
    private int cachedUserSetting = 3;

    /**
     * Index of the page shown before the latest page change; onPageSelected reads it to find the
     * fragment being left, then overwrites it.
     */
    private int selectedPosition = 0;

    @Override
    protected void setupContent() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager_article_list);

        setHasTabs(true);
        updateToolbar();
        setTitle(getString(R.string.profile).toUpperCase(Locale.getDefault()));
        setHeaderColor(ContextCompat.getColor(this, R.color.JTBlue));

        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        // -1 stands for "no user id supplied" and is passed to the adapter unchanged; it also
        // decides the tab visibility check further down.
        long userId = getIntent().getLongExtra("id.co.quavinia.ui.activity.ProfilePagerActivity.INTENT_EXTRA_USER_ID", -1L);

        final ProfileTabsAdapter adapter = new ProfileTabsAdapter(this, getSupportFragmentManager(), userId);

        pager.setAdapter(adapter);
        // A limit equal to the page count keeps every page's fragment alive off screen instead of
        // letting the pager destroy and rebuild it.
        pager.setOffscreenPageLimit(adapter.getCount());

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // selectedPosition still holds the previous page here, so the resets below act on
                // the page being left, e.g. moving from 0 to 2 resets page 0 and then stores 2.
                tabStrip.refreshTabs();
                if (adapter.getFragmentAt(selectedPosition) instanceof ContentListFragment) {
                    ((ContentListFragment) adapter.getFragmentAt(selectedPosition)).resetState();
                }
                if (adapter.getFragmentAt(selectedPosition) instanceof BaseFragment) {
                    ((BaseFragment) adapter.getFragmentAt(selectedPosition)).resetState();
                }
                selectedPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        tabStrip.setTabPaddingLeftRight(0);
        tabStrip.setDividerPadding(0);
        tabStrip.setViewPager(pager);

        // Tabs are hidden only when both conditions hold: a real user id was given and ENABLE_TAB
        // is false or absent; with no user id the tabs always stay visible.
        if (userId != -1L
                && !getIntent().getBooleanExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", false)) {

            tabStrip.setVisibility(View.GONE);

        }

        // Starting page comes from the intent and defaults to 0.
        selectedPosition = getIntent().getIntExtra("id.co.quavinia.ui.activity.ProfilePagerActivity.INTENT_EXTRA_SELECTED_POS", 0);
        pager.setCurrentItem(selectedPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.log("appsee", "screen: " + "Profile Page");
        Appsee.startScreen("Profile Page");
        cachedUserSetting = Managers.getPrefManager().getCategory();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Managers.getPrefManager().setCategory(cachedUserSetting);
    }

}
