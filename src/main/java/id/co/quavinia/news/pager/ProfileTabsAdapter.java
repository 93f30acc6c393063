/*
 * Pages of a profile screen. A userId of -1 means the user's own profile, and any other id means
 * someone else's. Own profiles get notifications, history, comments and favorites. Another user's
 * profile shows only that user's comments. Fragments are tracked by position for getFragmentAt,
 * and titles come from the string array that matches the profile kind.
 */
package id.co.quavinia.news.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import id.co.quavinia.ui.fragment.BaseFragment;
import id.co.quavinia.ui.fragment.FavoriteFragment;
import id.co.quavinia.ui.fragment.HistoryFragment;
import id.co.quavinia.ui.fragment.NotificationsFragment;
import id.co.quavinia.ui.fragment.ProfileCommentsFragment;

import java.util.HashMap;
import java.util.Map;

import technology.mainspring.babenews.R;

/**
 * Unlike the tab adapters above, this extends FragmentPagerAdapter, which keeps page fragments in
 * the manager instead of saving and destroying their state.
 */
public class ProfileTabsAdapter extends FragmentPagerAdapter {
	private final Map<Integer, Fragment> fragments;
	private final Context context;
	private final boolean isOtherProfile;
	private final long userId;
	private final FragmentManager fragmentManager2;
	
	
	public ProfileTabsAdapter(Context context, FragmentManager fragmentManager, long userId) {
		super(fragmentManager);
		fragmentManager2 = fragmentManager;
		// Any id other than -1 marks another user's profile.
		isOtherProfile = userId != -1;
		this.userId = userId;
		this.context = context;
		fragments = new HashMap<Integer, Fragment>();
	}

	public Fragment getFragmentAt(int pos) {
		return fragments.get(Integer.valueOf(pos));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// FragmentPagerAdapter reattaches existing fragments without calling getItem, so the map
		// is also filled here.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	/// get the ArrayTitle
	private String[] getProfileTabs() {
		return context.getResources().getStringArray(R.array.profile_tabs);
	}
	
	/// get the ArrayTitle
	private String[] getOtherProfileTabs() {
		return context.getResources().getStringArray(R.array.other_profile_tabs);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// The title array and getCount always use the same profile kind, so positions stay within
		// the array.
		return isOtherProfile ? getOtherProfileTabs()[position] : getProfileTabs()[position];
	}
	
	@Override
	public int getCount() {
		return isOtherProfile ? getOtherProfileTabs().length : getProfileTabs().length;
	}
	
	@Override
	public Fragment getItem(int position) {
		BaseFragment fragment;
		if (isOtherProfile) {
			// For another user's profile, every position gets that user's comments fragment.
			switch (position) {
				case 0:
					fragment = ProfileCommentsFragment.newInstanceForUser(userId);
					break;
				default:
					fragment = ProfileCommentsFragment.newInstanceForUser(userId);
					break;
			}
		} else {
			switch (position) {
				case 1:
					fragment = HistoryFragment.newInstance();
					break;
				case 2:
					fragment = ProfileCommentsFragment.newInstance();
					break;
				case 3:
					fragment = FavoriteFragment.newInstance();
					break;
				// Position 0, and any position not listed above, shows notifications.
				default:
					fragment = NotificationsFragment.newInstance();
					break;
			}
		}
		

		fragments.put(position, fragment);
        return fragment;
	}
}
