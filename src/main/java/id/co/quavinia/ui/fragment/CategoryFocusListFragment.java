/*
 * Shows a staggered grid of focus items for one category, loaded over HTTP, with optional native
 * ads and a keyword search. onCreateView builds the views and calls loadData with no keyword; when
 * the response arrives, the "focus" array is parsed with Gson into focusItems and the optional
 * "ads" array into ad slots, and both go to the adapter. search clears the grid, requests again
 * with the keyword and, on its first use, keeps a copy of the unfiltered list in mListA, which the
 * text watcher puts back when the search box is emptied. Tapping an item plays a bounce, opens a
 * screen chosen by the item's type and logs a navigation event.
 */
package id.co.quavinia.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.adapter.MenuItemAdapter;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.CategoryFocusItem;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.ui.activity.ArticleFocusListActivity;
import id.co.quavinia.ui.activity.ArticleListPagerActivity;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.FilmPagerActivity;
import id.co.quavinia.ui.component.JEditText;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.ui.component.StaggeredRefreshLayout;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

@SuppressLint("InflateParams")
public class CategoryFocusListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreate by casting the host activity, and used as the context for toasts, resources,
     * request building and intents.
     */
    private BaseThemeActivity activity;
    private MenuItemAdapter adapter;
    private StaggeredRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * The list currently shown; Gson replaces it on each successful load, and onDestroy sets it to
     * null.
     */
    private List<CategoryFocusItem> focusItems;
    // Unfiltered items, kept to restore the list when the search text is cleared
    private List<CategoryFocusItem> mListA;
    private LoadingStateController statusView;
    /**
     * True while a request is in flight; loadData ignores calls while it is set, and onComplete
     * and onFailure clear it.
     */
    private boolean loading;
    /**
     * Read from preferences in onCreate and overwritten by loadData; also used to build the ad and
     * tracking location strings.
     */
    private int CATEGORY_ID;
    private JEditText searchEdit;
    /**
     * Only onTextChanged acts: once the box becomes empty after a search, the saved unfiltered
     * list is shown again.
     */
    private final TextWatcher myTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			if (s.toString().equals("")) {
				// mListA is null until the first search, so clearing the box before any search
				// leaves the grid unchanged.
				if (mListA != null) {
					showContent();
					// A fresh copy is passed so the adapter never holds the mListA list itself;
					// the restored grid gets an empty ad list and so shows no ads.
					focusItems = new ArrayList<CategoryFocusItem>(mListA);
					adapter.setItems(focusItems,new ArrayList<JAdsContent>());
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        AppLogger.log("CategoryFocusListFragment", "onCreate CategoryFocusListFragment");
        // Throws ClassCastException if the host is not an ArticleListPagerActivity.
        activity = (ArticleListPagerActivity) getActivity();
        focusItems = new ArrayList<CategoryFocusItem>();
        CATEGORY_ID = Managers.getPrefManager().getCategory(); 
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Tablets always get 3 columns; phones get 3 in landscape and 2 in portrait. This relies
        // on onCreateView having already set a StaggeredGridLayoutManager.
        int spanCount = AppUtils.isTablet() ? 3 : (AppUtils.isLandscape(getActivity())? 3 : 2);
        ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_category_focus, container, false);

        statusView = new LoadingStateController(activity, (LinearLayout) fragmentView.findViewById(R.id.llProgressBar), (JTextView) fragmentView.findViewById(R.id.txtLoad), (ProgressBar) fragmentView.findViewById(R.id.pbLoading), (FrameLayout) fragmentView.findViewById(R.id.btnLoad));
        refreshLayout = (StaggeredRefreshLayout) fragmentView.findViewById(R.id.swipeContainer);
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.rvContainer);
        statusView = new LoadingStateController(getActivity(), (LinearLayout) fragmentView.findViewById(R.id.llProgressBar), (JTextView) fragmentView.findViewById(R.id.txtLoad), (ProgressBar) fragmentView.findViewById(R.id.pbLoading), (FrameLayout) fragmentView.findViewById(R.id.btnLoad));
        adapter = new MenuItemAdapter(getActivity());

        int spanCount = AppUtils.isTablet() ? 3 : (AppUtils.isLandscape(getActivity())? 3 : 2);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        // The fragment itself handles item taps through onClick below.
        adapter.setItemClickListener(this);

        refreshLayout.setColorSchemeResources(R.color.JTBlue, R.color.JTGreen, R.color.JTRed, R.color.JTYellowLighter);
        refreshLayout.setChildView(recyclerView);
        // Pull-to-refresh is turned off, so the refreshing indicator is only reset in onComplete.
        refreshLayout.setEnabled(false);

        fragmentView.findViewById(R.id.spnCategory).setVisibility(View.GONE);
        
        searchEdit = (JEditText)fragmentView.findViewById(R.id.txtSearch);
        searchEdit.setVisibility(View.INVISIBLE);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false for short queries or other IME actions lets the keyboard's
				// default handling go on; true is returned only when a search was started.
				boolean handled = false;
				
				String query = searchEdit.getText().toString();
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	// Queries under 3 characters are refused with a toast; for example "ab" shows
		        	// the toast and "abc" starts a search.
		        	if(query.length() < 3){
		        		PopupHelper.showToast(activity, activity.getResources().getString(R.string.babe_search_min));	
		        	} else {
		        		search(query);
		        		handled = true;
		        	}
		        } 
				return handled;
			}
		});
		searchEdit.setHint(activity.getResources().getString(R.string.txt_search));
		searchEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		searchEdit.addTextChangedListener(myTextWatcher);
		searchEdit.setVisibility(View.VISIBLE);
		
		ImageView searchBtn = (ImageView)fragmentView.findViewById(R.id.btnSearch);
		searchBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Same 3-character minimum as the keyboard search action.
				if(searchEdit.getText().toString().length() < 3){
	        		PopupHelper.showToast(activity, activity.getResources().getString(R.string.babe_search_min));	
	        	} else {
	        		search(searchEdit.getText().toString());
	        	}
			}
		});
		
        // The first load has no keyword, giving the unfiltered category list.
        loadData(null, CATEGORY_ID);
        
        return fragmentView;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Drops references held past the fragment's life; later callbacks check getActivity or
    	// isAdded before touching views.
    	activity = null;
        focusItems = null;
        mListA = null;
        searchEdit = null;
        statusView = null;
        statusView = null;
    }

    /**
     * Arguments are empty; the category comes from preferences in onCreate instead.
     */
    public static CategoryFocusListFragment newInstance() {
        CategoryFocusListFragment fragment = new CategoryFocusListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadData(final String mKeyword, final int categoryId) {
        // Any call made while a request is still running is dropped, including a search keyword or
        // a retry.
        if (!loading) {
            loading = true;
            showLoading();
            CATEGORY_ID = categoryId;
            HttpRequest request = new HttpRequest(1, new HttpManagerObserver() {
                @Override
                public void onComplete(HttpRequest r, int c, Response2 res) {
                    loading = false;
                    // The loading flag is cleared before this check, so a later load can still run
                    // even if the activity is gone and the result is discarded.
                    if (PopupHelper.isActivityAlive(getActivity())) {
                        refreshLayout.setRefreshing(false);
                        // A null response or a negative status code falls through to showRetry
                        // below.
                        if (res != null && res.getStatusCode() >= 0) {
                            try {
                                String jsonFace = new String(res.getBody());
                                final JSONObject rootJson = new JSONObject(jsonFace);
                                // getJSONArray throws if "focus" is missing or not an array, which
                                // the catch turns into a retry prompt.
                                final JSONArray focusJson = rootJson.getJSONArray("focus");
                                
                                // An empty result shows the empty-search message; focusItems and
                                // the adapter keep their previous contents, and the grid stays
                                // hidden from showLoading.
                                if(focusJson.length() == 0){
                                	showEmptySearch();
                                } else {
                                	List<JAdsContent> adList = new ArrayList<JAdsContent>();

                                    // Ads are optional; without an "ads" key the adapter gets an
                                    // empty ad list.
                                    if (rootJson.has("ads")) {
                                        adList.addAll(AdViewFactory.buildItemList(rootJson.getJSONArray("ads"), AdViewFactory.AdPlacement.KSpecial));
                                    }

                                    final Gson gson = new Gson();
                                    // The TypeToken keeps the generic List<CategoryFocusItem> type
                                    // so Gson builds CategoryFocusItem objects rather than maps.
                                    final Type t = new TypeToken<List<CategoryFocusItem>>() {
                                    }.getType();
                                    focusItems = gson.fromJson(focusJson.toString(), t);
                                    showContent();
                                    
                                    for (int i = 0; i < adList.size(); i++) {
                                        final JAdsContent ad = adList.get(i);
                                        // For example, CATEGORY_ID 12 gives "category:12:3".
                                        final String fullCatId = String.format(Locale.getDefault(), "category:%d:%d", CATEGORY_ID, 3);

                                        // Each ad loads asynchronously at its own position; the
                                        // callbacks may come after setItems below, so they refresh
                                        // only that adapter position.
                                        AdViewFactory.loadListAd(getActivity(), ad, fullCatId, ad
                                        .getAdsAttribute()
                                        .getPosition(), new AdViewFactory.ListAdListener() {
                                                @Override
                                                public void onLoaded(Object adView) {
                                                    // Only these three native ad types are stored; any
                                                    // other loaded object is ignored and the slot is
                                                    // left as it was.
                                                    if ((adView instanceof NativeAd)
                                                    		|| (adView instanceof com.google.android.gms.ads.formats.NativeAppInstallAd)
                                                            || (adView instanceof com.google.android.gms.ads.formats.NativeContentAd)) {
                                                        ad.setAd(adView);
                                                        if (adapter != null) {
                                                            adapter.notifyItemChanged(ad.getAdsAttribute().getPosition());
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailed() {
                                                    // On failure the slot's ad is cleared and its
                                                    // position redrawn.
                                                    ad.setAd(null);
                                                    if (adapter != null) {
                                                        adapter.notifyItemChanged(ad.getAdsAttribute().getPosition());
                                                    }
                                                }
                                            }
                                        );
                                    }

                                    // Items and ad slots are given to the adapter together, after
                                    // the ad loads have been started.
                                    adapter.setItems(focusItems,adList);
                                    
                                }
                                
                            } catch (Exception e) {
                            	e.printStackTrace();
                                showRetry();
                            }

                            // Returning here keeps a handled response from also reaching the
                            // showRetry call below.
                            return;
                        }
                        showRetry();
                    }
                }

                @Override
                public void onProgress(HttpRequest r, int c, double progress) {

                }

                @Override
                public void onFailure(HttpRequest r, int c) {
                    // No activity check here; showRetry itself does nothing when the fragment is
                    // not added.
                    loading = false;
                    showRetry();
                }
            });
            
            
            final BabeRequestFactory babeRequestFactory = BabeRequestFactory.getInstance();
            // A null keyword asks for the unfiltered focus list; a non-null one asks for matching
            // items in the same category.
            babeRequestFactory.sendRequestDefault(request, 0, babeRequestFactory.retrieveCategoryFocusItems(activity, mKeyword, categoryId));
        }
    }

    
    private void search(String keyword){
		// The grid is cleared before the request so old results do not show while the search runs.
		adapter.setItems(new ArrayList<CategoryFocusItem>(),new ArrayList<JAdsContent>());
		loadData(keyword, CATEGORY_ID);
		
		AppUtils.hideKeyboard(searchEdit.getWindowToken(), activity);
		
		// Only the first search saves a copy; since loadData answers later, focusItems still holds
		// the pre-search list at this point, so mListA keeps the unfiltered list across later
		// searches.
		if (mListA == null) {
			mListA = new ArrayList<CategoryFocusItem>(focusItems);
		}
	}
    
    private void showEmptySearch(){
    	statusView.showText(getString(R.string.txt_load_empty_search));
    }
    
    private void showLoading() {
        // The grid is hidden while loading; showContent makes it visible again.
        refreshLayout.setVisibility(View.GONE);
        statusView.showLoading(getString(R.string.txt_load_data));
    }

    private void showContent() {
        // Skipped when the fragment is detached, leaving the views as they are.
        if (getActivity() != null) {
            refreshLayout.setVisibility(View.VISIBLE);
            statusView.hide();
        }
    }

    private void showRetry() {
        // getString needs an attached fragment, so the prompt is only built while added.
        if(isAdded()) {
            refreshLayout.setVisibility(View.GONE);
            final Runnable retry = new Runnable() {
                @Override
                public void run() {
                    // Retry always reloads without a keyword, even if the failed request was a
                    // search.
                    loadData(null, CATEGORY_ID);
                }
            };
            statusView.showRetry(retry, getString(R.string.txt_load_click_to_refresh), getString(R.string.txt_load_data));
        }
    }

    private void openItem(CategoryMenuItem item) {
        Intent intent;
        String categoryTitle = Category.getCategoryTitle(activity, "", 0, 0);
        // Types 0 and 1 open the same activity with the same extras; type 3 opens the film pager;
        // any other type opens nothing.
        switch (item.getType()) {
            case 0:
                intent = new Intent(activity, ArticleFocusListActivity.class);
                intent.putExtra("id.co.quavinia.ui.activity.ArticleFocusListActivity.title", categoryTitle);
                intent.putExtra("id.co.quavinia.ui.activity.ArticleFocusListActivity.categoryMenuItem", item);
                // The current category id is passed along as the parent of the focus item.
                intent.putExtra("id.co.quavinia.ui.activity.ArticleFocusListActivity.EXTRA_PARENT_FOCUS_CAT", CATEGORY_ID);
                startActivity(intent);
                break;
            case 1:
                intent = new Intent(activity, ArticleFocusListActivity.class);
                intent.putExtra("id.co.quavinia.ui.activity.ArticleFocusListActivity.title", categoryTitle);
                intent.putExtra("id.co.quavinia.ui.activity.ArticleFocusListActivity.categoryMenuItem", item);
                intent.putExtra("id.co.quavinia.ui.activity.ArticleFocusListActivity.EXTRA_PARENT_FOCUS_CAT", CATEGORY_ID);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(activity, FilmPagerActivity.class);
                intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
                intent.putExtra("id.co.quavinia.ui.activity.FilmPagerActivity.EXTRA_CAT_FOCUS_ITEM", item);
                startActivity(intent);
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Reloads only when nothing is shown yet, for example after a failed first load.
        if (focusItems == null || focusItems.size() == 0) {
            loadData(null, CATEGORY_ID);
        }
        
        final Map<String, String> props = new HashMap<String, String>();
        props.put("item", "[]");
        props.put("type", "");
        props.put("pos", "");
        props.put("data", "[]");
        // Uses the same "category:<id>:3" location format as the ad requests.
        props.put("loc", String.format(Locale.getDefault(), "category:%d:%d", CATEGORY_ID, 3));
        TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0.0, props);

        // Redraws all bound items each time the page becomes visible.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // NO_POSITION is returned when the tapped view is no longer bound to an adapter item, and
        // the tap is then ignored.
        int pos = recyclerView.getChildAdapterPosition(v);
        if (pos != RecyclerView.NO_POSITION) {
        	final CategoryFocusItem item = (CategoryFocusItem) adapter.getItems().get(pos);
            // Opening the item and logging wait until the bounce animation ends.
            v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                @Override
                public void run() {
                    openItem(item.toCategoryMenuItem());
                    final Map<String, String> props = new HashMap<String, String>();
                    props.put("item", "[]");
                    props.put("type", "");
                    props.put("pos", "");
                    props.put("data", "[]");
                    // For example, item id 42 gives the location "focus:42".
                    props.put("loc", String.format(Locale.getDefault(), "focus:%d", item.getItemId()));
                    TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0.0, props);
                }
            }));
        }
    }


}
