/*
 * Supplies one ArticleDetailFragment per article to a state-saving pager, working on its own copy
 * of the list. A position-keyed SparseArray tracks each live fragment: createFragment and
 * instantiateItem fill it, and destroyItem clears it. getFragmentAt therefore returns null for
 * pages the pager has not attached.
 */
package id.co.quavinia.news.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.fragment.ArticleDetailFragment;

import java.util.ArrayList;
import java.util.List;

public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    private final boolean showFavorite;
    private final boolean showComments;
	private final SparseArray<ArticleDetailFragment> fragmentCache = new SparseArray<ArticleDetailFragment>();
	private List<JNewsContent> articles;

	public ArticlePagerAdapter(FragmentManager fm, List<JNewsContent> articles, boolean showFavorite, boolean showComments) {
		super(fm);
        // A copy, so later changes to the caller's list cannot change getCount without the pager
        // knowing.
        this.articles = new ArrayList<>(articles);
        if (this.articles == null) {
            this.articles = new ArrayList<>();
        }
        this.showFavorite = showFavorite;
        this.showComments = showComments;
	}

	@Override
	public Fragment getItem(int pos) {
		return createFragment(pos);
	}
	
	/**
	 * Creates and caches the fragment under the adapter's lock. showFavorite, showComments and the
	 * position are passed to every page.
	 */
	public ArticleDetailFragment createFragment(int pos) {
        synchronized (this) {
            ArticleDetailFragment fragment = ArticleDetailFragment.newInstance(articles.get(pos), showFavorite, showComments, pos);
            fragmentCache.put(pos, fragment);
            return fragment;
        }
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragmentCache.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return articles.size();
	}
	
	public ArticleDetailFragment getFragmentAt(int pos) {
		return fragmentCache.get(pos);
	}

	/**
	 * FragmentStatePagerAdapter can hand back a fragment restored from saved state without calling
	 * getItem. Caching here keeps getFragmentAt correct for those pages too.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		if (item instanceof ArticleDetailFragment) {
			fragmentCache.put(position, (ArticleDetailFragment) item);
		}
		return item;
	}

	/**
	 * Only replaces the copy. The pager picks up a new count after the adapter's change
	 * notification.
	 */
	public void setArticles(List<JNewsContent> articles) {
        this.articles = new ArrayList<>(articles);
	}
}
