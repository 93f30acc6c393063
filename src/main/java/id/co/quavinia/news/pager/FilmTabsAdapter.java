/*
 * Shows the three film tabs, titled from a string array, for one category. Tab 1 holds articles,
 * tab 2 the schedule, and any other position the synopsis.
 */
package id.co.quavinia.news.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.ui.fragment.FilmArticlesFragment;
import id.co.quavinia.ui.fragment.FilmScheduleFragment;
import id.co.quavinia.ui.fragment.FilmSynopsisFragment;

import technology.mainspring.babenews.R;

public class FilmTabsAdapter extends BaseTabsAdapter {

	/**
	 * Read when a page is created, so setCategory must be called before the pager first asks for
	 * pages. Otherwise each fragment gets null.
	 */
	private CategoryMenuItem category;
	private final Context context3;

	/// Constructor
	public FilmTabsAdapter(Context context, FragmentManager fragmentManager) {
		// The base gets null titles, so the two title methods below are overridden.
		super(context, fragmentManager, null);
		context3 = context;
	}
	
	/// get the Title
	private String[] getTitles() {
		return context3.getResources().getStringArray(R.array.film_tabs);
	}

	public void setCategory(CategoryMenuItem item) {
		category = item;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return getTitles()[position];
	}
	
	@Override
	public int getCount() {
		return getTitles().length;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		switch (position) {
			case 1:
				fragment = FilmArticlesFragment.newInstance(category);
				break;
			case 2:
				fragment = FilmScheduleFragment.newInstance(category);
				break;
				
			default :
				fragment = FilmSynopsisFragment.newInstance(category);
				break;
		}
		// Records the page so the base's getFragment can find it.
		fragments.put(position, fragment);
		
        return fragment;
	}
}
