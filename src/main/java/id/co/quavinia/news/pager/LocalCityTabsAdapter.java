/*
 * Builds the home tabs and acts as the city picker's callback. Position 0 is the home list, 1 is
 * article list 0, and 3 is either the city picker or the local home. Every other position is
 * popular news.
 */
package id.co.quavinia.news.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import id.co.quavinia.core.JItemLocalCity;
import id.co.quavinia.ui.component.PagerSlidingTabStrip;
import id.co.quavinia.ui.fragment.ArticleListFragment;
import id.co.quavinia.ui.fragment.BaseFragment;
import id.co.quavinia.ui.fragment.HomeLocalFragment;
import id.co.quavinia.ui.fragment.HomeTabListFragment2;
import id.co.quavinia.ui.fragment.LocalCityFragment;
import id.co.quavinia.ui.fragment.PopularNewsFragment;
import id.co.quavinia.util.Managers;

import java.util.Locale;

public class LocalCityTabsAdapter extends BaseTabsAdapter implements PagerSlidingTabStrip.TabIconProvider, LocalCityFragment.OnCitySelectedListener {
	private final boolean localMode;

	/// Constructor
	public LocalCityTabsAdapter(Context context, FragmentManager fragmentManager, boolean localMode, String[] titles) {
		super(context, fragmentManager, titles);
		// Passed to the home list fragment at position 0.
		this.localMode = localMode;
	}

	@Override
	public Fragment getItem(int position) {
        BaseFragment fragment;
		if (position == 0) {
            fragment = HomeTabListFragment2.newInstance(localMode);
        } else if (position == 1) {
            fragment = ArticleListFragment.newInstance(0);
        } else if (position == 3) {
			// Chooses at creation time. The picker is shown only while the preference still asks
			// for city selection.
			if (Managers.getPrefManager().isCitySelectionShown()) {
				fragment = LocalCityFragment.newInstance(this);
			} else {
				fragment = HomeLocalFragment.newInstance();
			}
		} else {
            fragment = PopularNewsFragment.newInstance();
        }
        fragments.put(position, fragment);
        return fragment;
	}

	@Override
	public void onCitySelected(JItemLocalCity city) {
		// Stores the city as id and title joined by an underscore, for example city 12 titled
		// "Kota" becomes "12_Kota".
		Managers.getPrefManager().setLocalCity(String.format(Locale.getDefault(), "%d_%s", city.getCityId(), city.getTitle()));
		Managers.getPrefManager().disableCitySelection();
		// Because the base reports POSITION_NONE, this rebuilds the pages. With selection now
		// disabled, tab 3 is recreated as HomeLocalFragment.
		notifyDataSetChanged();
	}
}
