/*
 * Hosts one list fragment picked by an integer intent extra and titles the screen from a string
 * extra. It also reports a navigation event and an Appsee screen name to analytics. The fragment
 * is added only on a fresh start, and lifecycle callbacks just write log lines.
 */
package id.co.quavinia.ui.activity;

import android.os.Bundle;

import com.appsee.Appsee;

import id.co.quavinia.ui.fragment.HomeTabListFragment;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.TrackerHub;

import java.util.HashMap;
import java.util.Map;

import technology.mainspring.babenews.R;

public class AdListActivity extends BaseThemeActivity {

    /**
     * The layout is set directly in onCreate, so this hook has nothing to build.
     */
    @Override
    protected void setupContent() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_list);

        // On recreation the fragment manager restores the fragment it already holds, so a new one
        // is only created when there is no saved state.
        if (savedInstanceState == null) {
            HomeTabListFragment f = null;
            // A missing extra defaults to 0, which selects the subscribed variant; 1 selects the
            // unsubscribed one.
            int type = getIntent().getIntExtra(INTENT_EXTRA_VARIANT, 0);
            if (type == 0) {
                f = HomeTabListFragment.SubscribedTabFragment.newInstance();
            } else if (type == 1) {
                f = HomeTabListFragment.UnsubscribedTabFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, f).commit();
        }

        // Activity.setTitle calls onTitleChanged, which sends the text on to setTitleText below.
        setTitle(getIntent().getStringExtra(INTENT_EXTRA_TITLE));

        // The payload uses the fixed location "appoftheday", with empty JSON arrays for item and
        // data.
        Map<String, String> tagData = new HashMap<String, String>();
        tagData.put("item", "[]");
        tagData.put("type", "");
        tagData.put("loc", "appoftheday");
        tagData.put("pos", "");
        tagData.put("data", "[]");
        TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KNav, 0.0, tagData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.log("appsee", "screen: App Of The Day");
        // The screen name is reported on every resume, not only on first creation.
        Appsee.startScreen("App Of The Day");
        AppLogger.log("AdListActivity", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.log("AdListActivity", "onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.log("AdListActivity", "onPause");
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color){
        setTitleText(title.toString());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.log("AdListActivity", "onStop");
    }

    private static final String INTENT_EXTRA_TITLE = "id.co.quavinia.ui.activity.AdListActivity.title";
    private static final String INTENT_EXTRA_VARIANT = "id.co.quavinia.ui.activity.AdListActivity.variant";
}
