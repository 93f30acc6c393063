/*
 * Base for the tab pagers. It records each page's fragment by position, both when a subclass
 * creates it and when the pager attaches or restores it. getItemPosition always returns
 * POSITION_NONE, so every notifyDataSetChanged rebuilds all pages through getItem.
 */
package id.co.quavinia.news.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import id.co.quavinia.ui.component.PagerSlidingTabStrip;
import id.co.quavinia.util.PopupHelper;

import java.util.HashMap;
import java.util.Map;

abstract class BaseTabsAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.TabIconProvider {
	private final String[] titles;
	
	/**
	 * Filled by subclass getItem calls and by instantiateItem, which also catches fragments
	 * restored from saved state.
	 */
	final Map<Integer, Fragment> fragments;
	private final Context context;
	private final FragmentManager fragmentManager;
	
	/// Constructor
	BaseTabsAdapter(Context context, FragmentManager fragmentManager, String[] titles) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		this.context = context;
		fragments = new HashMap<Integer, Fragment>();
		// May be null. Subclasses that pass null override getPageTitle and getCount.
		this.titles = titles;
	}
	
	/// get the Title
	private String[] getTitles() {
		return titles;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return getTitles()[position];
	}
	
	@Override
	public int getCount() {
		return getTitles().length;
	}

	public Fragment getFragment(int pos) {
		return fragments.get(pos);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Treating every page as changed lets a subclass swap the fragment at a position, as the
		// local city tab does after a city is chosen.
		return PagerAdapter.POSITION_NONE;
	}
	
	@Override
	public byte getTabIcon(int position) {
		// Every tab reports icon 0.
		return 0;
	}
	
	/**
	 * Removes every tracked fragment in one transaction. The commit runs only while the activity
	 * is alive and allows state loss, so it cannot fail after the state has been saved. The map
	 * keeps its entries.
	 */
	public void clearFragments() {
		FragmentTransaction trans = fragmentManager.beginTransaction();
		for (Fragment i: fragments.values()) {
			if (i != null) {
				trans.remove(i);
			}
		}
		
		try {
			if (PopupHelper.isActivityAlive(context)) {
				trans.commitAllowingStateLoss();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
