/*
 * Shows article list tabs whose titles and count come from one of two string arrays, picked by the
 * special flag. Each call to getPageTitle or getCount reads the array again from resources.
 */
package id.co.quavinia.news.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import id.co.quavinia.core.Category.CategoryTab;
import id.co.quavinia.ui.fragment.ArticleListFragment;
import id.co.quavinia.ui.fragment.BaseFragment;
import id.co.quavinia.ui.fragment.CategoryFocusListFragment;

import technology.mainspring.babenews.R;

public class ArticleTabsAdapter extends BaseTabsAdapter {
	
	/// the Context
	private final Context context2;
	
	/**
	 * Picks the title array with the extra special tab.
	 */
	private final boolean special;
	
	/// Constructor
	public ArticleTabsAdapter(Context context, FragmentManager fragmentManager, boolean special) {
		// No titles are given to the base, so this class has to override both getPageTitle and
		// getCount.
		super(context, fragmentManager, null);
		this.special = special;
		context2 = context;
	}
	
	/// get the Title
	private String[] getTitles() {
		return context2.getResources().getStringArray(R.array.article_list_tabs);
	}
	
	private String[] getSpecialTabs() {
		return context2.getResources().getStringArray(R.array.article_list_with_special_tabs);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return special ? getSpecialTabs()[position] : getTitles()[position];
	}
	
	@Override
	public int getCount() {
		return special ? getSpecialTabs().length : getTitles().length;
	}
	
	@Override
	public Fragment getItem(int position) {
        BaseFragment fragment;
		// The tab whose position equals the KSpecial category code gets the focus list. Every
		// other position becomes an ArticleListFragment built with that position.
		if (position == CategoryTab.KSpecial.getCode()) {
            fragment = CategoryFocusListFragment.newInstance();
            fragments.put(position, fragment);
            return fragment;
        }
	    fragment = ArticleListFragment.newInstance(position);
        fragments.put(position, fragment);
        return fragment;
	}
}
