/*
 * Shows a tabbed pager of film content for the category item passed in the launch intent. onCreate
 * builds the layout and toolbar, colours the tab strip from the stored category colour, reads the
 * focus item and caches the stored category's icon, then hands the item to a FilmTabsAdapter bound
 * to the pager. The page-change listener keeps currentPage one step behind, so on each switch the
 * page being left can have its FilmArticlesFragment state reset.
 */
package id.co.quavinia.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import id.co.quavinia.core.Category;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.data.CategoryRepository;
import id.co.quavinia.news.pager.FilmTabsAdapter;
import id.co.quavinia.ui.fragment.FilmArticlesFragment;
import id.co.quavinia.util.ImageDownloader;
import id.co.quavinia.util.Managers;

import technology.mainspring.babenews.R;

public class FilmPagerActivity extends BaseThemeActivity {

    private CategoryMenuItem categoryFocusItem;
    /**
     * Index of the previously selected page; starts at 0 to match the pager's first page and
     * changes only in onPageSelected, after the old page is reset.
     */
    private int currentPage = 0;

    @Override
    protected void setupContent() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager_article_list);
        setHasTabs(true);
        updateToolbar();

        // Parsed before the extras are read; Color.parseColor throws IllegalArgumentException when
        // the stored string is not a valid colour.
        int tabColorOnTop = Color.parseColor(Managers.getPrefManager().getCategoryColor());

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            categoryFocusItem = extras.getParcelable("id.co.quavinia.ui.activity.FilmPagerActivity.EXTRA_CAT_FOCUS_ITEM");
            setTitle(Category.getCategoryTitle(this, "", 0, 0));

            CategoryRepository categoryRepository = new CategoryRepository(FilmPagerActivity.this);
            categoryRepository.open();
            // The repository is opened and closed around this one lookup; a null category skips
            // the icon caching below.
            Category category = categoryRepository.getCategoryById(Managers.getPrefManager().getCategory());
            categoryRepository.close();

            if (category != null) {
                // Download image toolbar silently
                ImageDownloader downloader = new ImageDownloader(this, null);
                downloader.cacheImage(category.getId(), category.getIcon());
            }
        }

        tabStrip.setTabColor(tabColorOnTop);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final FilmTabsAdapter adapter = new FilmTabsAdapter(this, getSupportFragmentManager());
        adapter.setCategory(categoryFocusItem);
        pager.setAdapter(adapter);

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                switch (i) {
                    default:
                        tabStrip.refreshTabs();
                        // currentPage still holds the old index here, so moving from page 0 to
                        // page 2 resets page 0's fragment and then stores 2.
                        if (adapter.getFragment(currentPage) instanceof FilmArticlesFragment) {
                            ((FilmArticlesFragment) adapter.getFragment(currentPage)).resetState();
                        }
                        currentPage = i;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        tabStrip.setViewPager(pager);
    }

    @Override
    protected void onHomeClicked(View v) {
        // Back navigation runs before the base class handles the home click.
        onBackPressed();
        super.onHomeClicked(v);
    }

}
