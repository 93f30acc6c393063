/*
 * Shows the social tabs, titled from a string array passed to the base. Position 1 holds top
 * comments, 2 holds top commentators, and every other position holds the most commented list.
 */
package id.co.quavinia.news.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import id.co.quavinia.ui.component.PagerSlidingTabStrip;
import id.co.quavinia.ui.fragment.BaseFragment;
import id.co.quavinia.ui.fragment.MostCommentedFragment;
import id.co.quavinia.ui.fragment.TopCommentFragment;
import id.co.quavinia.ui.fragment.TopCommentatorFragment;

import technology.mainspring.babenews.R;

public class SocialTabsAdapter extends BaseTabsAdapter implements PagerSlidingTabStrip.TabIconProvider {
	
	/// Constructor
	public SocialTabsAdapter(Context context, FragmentManager fragmentManager) {
		super(context, fragmentManager, context.getResources().getStringArray(R.array.socialpager_tabs));
	}
	
	@Override
    public Fragment getItem(int position) {
        BaseFragment fragment;
        if (position == 1) {
            fragment = TopCommentFragment.newInstance();
        } else if (position == 2) {
            // The top commentators list is created with argument 1.
            fragment = TopCommentatorFragment.newInstance(1);
        } else {
            fragment = MostCommentedFragment.newInstance();
        }
        // Records the page so the base's getFragment and clearFragments can reach it.
        fragments.put(position, fragment);
        return fragment;
    }
}
