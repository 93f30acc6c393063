/*
 * Hosts the social tabs in a ViewPager tied to the activity's tab strip and opens on the tab given
 * to newInstance. The activity is cast to BaseThemeActivity in onCreate, and its tabs, title and
 * header colour are driven from here. A receiver registered in onCreate and removed in onDestroy
 * lets other screens switch tabs by broadcast. Changing page resets the tab being left, and a
 * resume after a pause tells the current tab it is visible again.
 */
package id.co.quavinia.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.co.quavinia.news.pager.SocialTabsAdapter;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.TrackerHub;

import technology.mainspring.babenews.R;

/**
 * Social screen holding the tab pager: most commented, top comments and top commentators.
 */
public class SocialFragment extends BaseFragment {

	private ViewPager pager;
	private SocialTabsAdapter adapter;
	private BaseThemeActivity activity;
	private View rootView;
	/**
	 * False until the first onPause, so the first onResume does not call onVisible.
	 */
	private boolean is_paused = false;
	/**
	 * Starts as the tab from the arguments and then follows the selected page; onPageSelected
	 * reads it to find the tab being left.
	 */
	private int tabPosition = 0;

	public static SocialFragment newInstance(int defTab) {
		SocialFragment fragment = new SocialFragment();

		Bundle b = new Bundle();
		b.putInt("id.co.quavinia.ui.fragment.SocialFragment.INTENT_EXTRA_TAB_POSITION", defTab);
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLogger.log("SocialFragment", "onCreate");

		if (getArguments() != null) {
			tabPosition = getArguments().getInt("id.co.quavinia.ui.fragment.SocialFragment.INTENT_EXTRA_TAB_POSITION");
		}
		is_paused = false;

		activity = (BaseThemeActivity) getActivity();
		this.registerChildReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The home layout is inflated with no parent.
		rootView = inflater.inflate(R.layout.activity_home, null);
		// The activity is told it has tabs and refreshes its toolbar before the pager is built.
		activity.setHasTabs(true);
		activity.updateToolbar();
		setupPager();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		activity.setTitle(getString(R.string.tab_title_sosial));
		TrackerHub.sendScreenIfValid(activity, "");
		activity.setHeaderColor(Color.parseColor("#22B473"));

		// As on the home screen, only a return from a real pause tells the current child it is
		// visible again.
		if (is_paused) {
			BaseFragment fragment = (BaseFragment) adapter.getFragment(pager.getCurrentItem());
			if (fragment != null) {
				fragment.onVisible();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		is_paused = true;
	}

	private void setupPager() {
		activity.setupTabs();
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		pager.setId(R.id.view_pager);

		adapter = new SocialTabsAdapter(activity, getChildFragmentManager());

		pager.setAdapter(adapter);
		// Every page is kept alive (three tabs give a limit of 2), so getFragment can still reach
		// both the tab being left and the current one.
		pager.setOffscreenPageLimit(adapter.getCount() - 1);
		// Opens on the tab from the arguments, 0 when there were none.
		pager.setCurrentItem(tabPosition);

		activity.tabStrip.setAllCaps(true);
		// The page listener is set on the tab strip, which is then bound to the pager.
		activity.tabStrip.setOnPageChangeListener(pageChangeListener);
		activity.tabStrip.setViewPager(pager);
	}

	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			activity.tabStrip.refreshTabs();

			// tabPosition still holds the tab being left, which is the one reset.
			if (adapter.getFragment(tabPosition) instanceof BaseFragment) {
				((BaseFragment) adapter.getFragment(tabPosition)).resetState();
			}
			tabPosition = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The tab strip lays itself out again before the base class handles the change.
		activity.tabStrip.refreshLayout();
		super.onConfigurationChanged(newConfig);
	}

	public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the visible tab gets the result; a page without a fragment yet gets nothing.
		Fragment fragment = adapter.getFragment(pager.getCurrentItem());
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		adapter = null;
		pager = null;
		rootView = null;
		activity = null;

		// Matches registerChildReceiver in onCreate; both go through getActivity().
		this.unregisterChildReceiver();
		super.onDestroy();
	}

	private void registerChildReceiver() {
		IntentFilter filter = new IntentFilter("id.co.quavinia.broadcastlocatorchild");
		getActivity().registerReceiver(childReceiver, filter);
	}

	private void unregisterChildReceiver() {
		getActivity().unregisterReceiver(childReceiver);
	}

	private final BroadcastReceiver childReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (pager != null) {
				// The target tab comes from the child_target extra, 0 when it is missing, and the
				// switch is animated; once onDestroy has nulled the pager the broadcast is
				// ignored.
				pager.setCurrentItem(intent.getIntExtra("child_target", 0), true);
			}
		}
	};
}
