/*
 * Hosts the home screen's tab pager. The pager is built from a string array of tab titles,
 * dropping the last (local city) tab when no local city is cached, and is bound to the activity's
 * tab strip. Each page change stores a category number, sends a tracking event, resets the tab
 * being left and records the new position. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, lets other components switch tabs. Activity results are forwarded to
 * the current page's fragment.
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

import id.co.quavinia.core.ContentListManager;
import id.co.quavinia.core.JItemLocalCity;
import id.co.quavinia.news.pager.LocalCityTabsAdapter;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.Arrays;

import technology.mainspring.babenews.R;

public class HomeFragment extends BaseFragment {

	private ViewPager pager;
	private LocalCityTabsAdapter adapter;
	private BaseThemeActivity activity;
	private View rootView;
	private boolean needs_rebuild = false;
	/**
	 * Set in onPause so that onResume calls onVisible on the current child only after a real
	 * pause, not on the first resume.
	 */
	private boolean is_paused = false;
	private boolean reloadBeritaku = true;
	/**
	 * Starts from the arguments, then holds the last selected page so the listener can reset the
	 * page being left.
	 */
	private int tabPosition = 0;

	public static HomeFragment newInstance(boolean param1, byte defTab) {
		HomeFragment fragment = new HomeFragment();

		Bundle b = new Bundle();
		b.putBoolean(
				"id.co.quavinia.ui.fragment.HomeFragment.INTENT_EXTRA_RELOAD_BERITAKU",
				param1);
		b.putByte("id.co.quavinia.ui.fragment.HomeFragment.INTENT_EXTRA_TAB_POSITION",
				defTab);
		fragment.setArguments(b);

		// Each new instance resets the latest position in the shared ContentListManager.
		ContentListManager.getInstance().resetLatestPos();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLogger.log("HomeFragment", "onCreate");

		if (getArguments() != null) {
			reloadBeritaku = getArguments()
					.getBoolean(
							"id.co.quavinia.ui.fragment.HomeFragment.INTENT_EXTRA_RELOAD_BERITAKU");
			// The stored byte is widened to int, and it is 0 when the key is missing.
			tabPosition = getArguments()
					.getByte(
							"id.co.quavinia.ui.fragment.HomeFragment.INTENT_EXTRA_TAB_POSITION");
		}
		is_paused = false;

		activity = (BaseThemeActivity) getActivity();
		// Registered against getActivity() here, and must be matched by the unregister in
		// onDestroy while the activity is still attached.
		this.registerChildReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the root's layout params from the XML are not applied.
		rootView = inflater.inflate(R.layout.activity_home, null);
		activity.setHasTabs(true);
		activity.updateToolbar();
		setupPager();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		AppLogger.log("HomeFragment", "onResume");

		activity.setTitle(getString(R.string.tab_title_home));

		if (needs_rebuild == true) {
			setupPager();
		}

		TrackerHub.sendScreenIfValid(activity, "");

		// An empty stored category color is replaced with a dark default that is also applied to
		// the header; any other value gives a transparent header.
		if (Managers.getPrefManager().getCategoryColor().trim().equals("")) {
			Managers.getPrefManager().setCategoryColor("#212121");
			int headerColor = (int) Color
					.parseColor("#212121");
			activity.setHeaderColor(headerColor);
		} else {
			activity.setTransparentHeader();
		}

		if (is_paused == true) {
			BaseFragment fragment = (BaseFragment) adapter.getFragment(pager
					.getCurrentItem());
			if (fragment != null) {
				fragment.onVisible();
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		is_paused = true;

		AppLogger.log("HomeFragment", "onPause");
	}

	private void setupPager() {
		activity.setupTabs();
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		pager.setId(R.id.view_pager);

		String[] activeTabs = activity.getResources().getStringArray(
				R.array.homepager_tabs);

		ArrayList<String> arrTabs = new ArrayList<String>(Arrays
				.asList(activeTabs));

		if (JItemLocalCity.isCached(activity)) {
			AppLogger.log("citydebug", "localcitydebug: available");
		}

		// the last tab is the local city tab
		if (!JItemLocalCity.isCached(activity)) {
			arrTabs.remove(arrTabs.size() - 1);
			activeTabs = arrTabs.toArray(new String[activeTabs.length - 1]);
		}

		adapter = new LocalCityTabsAdapter(activity, getChildFragmentManager(),
				reloadBeritaku, activeTabs);

		pager.setAdapter(adapter);
		// A limit of count minus 1 keeps every other page alive, so 4 tabs allow 3 offscreen pages
		// and getFragment can find a tab that is not shown.
		pager.setOffscreenPageLimit(adapter.getCount() - 1);
		pager.setCurrentItem(tabPosition);

		activity.tabStrip.setAllCaps(true);
		activity.tabStrip.setOnPageChangeListener(pageChangeListener);
		activity.tabStrip.setViewPager(pager);

		needs_rebuild = false;
	}

	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Positions 0 to 3 map to category numbers 104, 3, 107 and 109; position 3 exists only
			// when the local city tab is present.
			switch (position) {
			case 0:
				Managers.getPrefManager().setCategory(104);
				TrackerHub.trackMoEngage(activity, "Home",
						new String[] { "Tab Name" },
						new String[] { "Beritaku" });
				break;
			case 1:
				Managers.getPrefManager().setCategory(3);
				TrackerHub.trackMoEngage(activity, "Home",
						new String[] { "Tab Name" },
						new String[] { "Terbaru" });
				break;
			case 2:
				Managers.getPrefManager().setCategory(107);
				TrackerHub.trackMoEngage(activity, "Home",
						new String[] { "Tab Name" },
						new String[] { "Populer" });
				break;
			case 3:
				Managers.getPrefManager().setCategory(109);
				TrackerHub.trackMoEngage(activity, "Home",
						new String[] { "Tab Name" }, new String[] { "Lokal" });
				break;
			}

			activity.tabStrip.refreshTabs();

			// tabPosition still holds the previous page here, so the reset applies to the tab
			// being left before it is updated below.
			if (adapter.getFragment(tabPosition) instanceof ContentListFragment) {
				((ContentListFragment) adapter.getFragment(tabPosition))
						.resetState();
			}

			if (adapter.getFragment(tabPosition) instanceof BaseFragment) {
				((BaseFragment) adapter.getFragment(tabPosition)).resetState();
			}

			tabPosition = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The tab strip's layout is refreshed before the configuration change is passed to the
		// superclass.
		activity.tabStrip.refreshLayout();
		super.onConfigurationChanged(newConfig);
	}

	public void forwardActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only the current page's fragment gets the result, and nothing happens when that page has
		// no fragment.
		Fragment fragment = adapter.getFragment(pager.getCurrentItem());
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void handlePendingLogin() {
		// The adapter is told its data changed so the pager refreshes its pages.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter = null;
		}

		if (pager != null) {
			pager = null;
		}
		rootView = null;
		activity = null;

		// The receiver is unregistered before super.onDestroy, while getActivity() still returns
		// the host.
		this.unregisterChildReceiver();
		super.onDestroy();
	}

	private void registerChildReceiver() {
		IntentFilter filter = new IntentFilter(
				"id.co.quavinia.broadcastlocatorchild");
		getActivity().registerReceiver(childReceiver, filter);
	}

	private void unregisterChildReceiver() {
		getActivity().unregisterReceiver(childReceiver);
	}

	private final BroadcastReceiver childReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no "child_target" extra the pager moves to page 0, the first tab, with a smooth
			// scroll.
			int child = intent
					.getIntExtra(
							"child_target",
							0);

			pager.setCurrentItem(child, true);

		}
	};
}
