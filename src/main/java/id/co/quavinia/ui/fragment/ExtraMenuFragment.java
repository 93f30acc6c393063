/*
 * Shows the Ekstra screen as a staggered grid of special categories mixed with action items, and
 * fills native ad slots once their ads arrive. onViewCreated builds the views, shows a loading
 * state and starts loadContent. The API callback parses the JSON response, rebuilds the stored
 * bookmark list from the categories, interleaves the action items with mergeItems and hands the
 * result and the ad slots to FeedAdapter. The isLoading flag keeps swipe refresh, retry and
 * onVisible from starting a second request while one is in flight. Taps bounce the tile and then
 * open a category, event page or ad list.
 */
package id.co.quavinia.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.appsee.Appsee;
import com.facebook.ads.NativeAd;

import id.co.quavinia.adapter.FeedAdapter;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.ActionItem;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.CategoryInfo;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.ui.activity.AdListActivity;
import id.co.quavinia.ui.activity.ArticleListPagerActivity;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.EventWebActivity;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class ExtraMenuFragment extends BaseFragment implements ComponentCallbacks2, View.OnClickListener {
	
	
	/**
	 * Cast from getActivity() in onCreate, so the fragment must be hosted by a BaseThemeActivity.
	 * It is used for the toolbar, title and header colour, and cleared in onDestroy.
	 */
	private BaseThemeActivity host;
	
	private StaggeredRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private FeedAdapter adapter;
	private LoadingStateController statusView;
	
	/**
	 * Set true just before a request and reset only inside the request callback, so a load
	 * requested while one is running is ignored rather than queued.
	 */
	private boolean isLoading;
	
	public static ExtraMenuFragment newInstance(){
		return new ExtraMenuFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host = (BaseThemeActivity) getActivity();
	}
	
	@Override
	@SuppressLint("SimpleDateFormat")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		host.setHasTabs(false);
		host.updateToolbar();
		
		View view = inflater.inflate(R.layout.fragment_extra_menu, container, false);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		refreshLayout = (StaggeredRefreshLayout) view.findViewById(R.id.swipeContainer);
		recyclerView = (RecyclerView) view.findViewById(R.id.rvContainer);
		
		statusView = new LoadingStateController(getActivity()
				, (LinearLayout) view.findViewById(R.id.llProgressBar)
				, (JTextView) view.findViewById(R.id.txtLoad)
				, (ProgressBar) view.findViewById(R.id.pbLoading)
				, (FrameLayout) view.findViewById(R.id.btnLoad)
		);
		
		adapter = new FeedAdapter(getActivity());
		
		// Tablets always get three columns and phones get three only in landscape, so a portrait
		// phone shows two. onResume and onConfigurationChanged repeat the same rule so the grid
		// follows rotation.
		int spanCount = 2;
		
		if(AppUtils.isTablet()){
			spanCount = 3;
		} else {
			if(AppUtils.isLandscape(getActivity())){
				spanCount = 3;
			}
		}
		
		StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		
		adapter.setItemClickListener(this);
		
		refreshLayout.setColorSchemeResources(R.color.JTBlue, R.color.JTGreen, R.color.JTRed, R.color.JTYellowLighter);
		refreshLayout.setChildView(recyclerView);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadContent();
			}
		});
		
		host.setTitle(getString(R.string.tab_title_ekstra));
		// The stored category colour and the header colour use the same value, so later screens
		// that read the preference match this header.
		Managers.getPrefManager().setCategoryColor("#B30B99");
		host.setHeaderColor(Color.parseColor("#B30B99"));
		// The list stays hidden until the request callback calls showContent or showRetry.
		showLoading();
		loadContent();
	}
	
	@Override
	public void onVisible() {
		super.onVisible();
		// Reloads only when the adapter holds no items, for example after an earlier failed load.
		// Otherwise the existing data is just redrawn.
		if (adapter.getItems().size() == 0) {
			loadContent();
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppLogger.log("appsee", "screen: Ekstra");
		
		com.appsee.Appsee.startScreen("Ekstra");
		
		TrackerHub.sendScreenIfValid(getActivity(), "Ekstra");
		
		// The orientation may have changed while the fragment was paused, so the column count is
		// recomputed here as well.
		int spanCount = 2;
		
		if(AppUtils.isTablet()){
			spanCount = 3;
		} else {
			if(AppUtils.isLandscape(getActivity())){
				spanCount = 3;
			}
		}
		
		((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		TrackerHub.startAll(getActivity(), "Ekstra");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		TrackerHub.stopAll(getActivity());
	}
	
	private void showLoading() {
		refreshLayout.setVisibility(View.GONE);
		statusView.showLoading(getString(R.string.txt_load_data));
	}
	
	private void showContent() {
		// The request callback can arrive after the fragment has left its activity. Without an
		// activity the views are left untouched.
		if (getActivity() != null){
			refreshLayout.setVisibility(View.VISIBLE);
			statusView.hide();
		}
	}
	
	private void showRetry() {
		if (getActivity() != null){
			refreshLayout.setVisibility(View.GONE);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					loadContent();
				}
			};
			// The retry button runs loadContent again. It is not blocked by isLoading because the
			// callback that led here has already cleared it.
			statusView.showRetry(r, getString(R.string.txt_load_click_to_refresh), getString(R.string.txt_load_data));
		}
	}
	
	private void loadContent(){
		if (!isLoading) {
			
			isLoading = true;
			
			BabeApiClient client = BabeApiClient.getInstance(getActivity());
			client.getSpecialAndEvents(new BabeApiClient.ResultCallback() {
				@Override
				public void onResult(int resultCode, String response) {
					// Cleared before the activity check, so a response that comes back after the
					// screen is gone still lets a later load run.
					isLoading = false;
					if (PopupHelper.isActivityAlive(getActivity())){
						refreshLayout.setRefreshing(false);
						// A null response or a negative result code counts as a failure and shows
						// the retry view instead of parsing.
						if (response != null && resultCode >= 0){
							try {
								JSONObject jResponse = new JSONObject(response);
								// isNull treats a missing key and a JSON null the same way, so
								// either one leaves the array null and the matching list empty.
								JSONArray jcats = jResponse.isNull("categories") ? null : jResponse.getJSONArray("categories");
								JSONArray jevs = jResponse.isNull("extras") ? null : jResponse.getJSONArray("extras");
								
								final List<JAdsContent> ads = new ArrayList<JAdsContent>();
								// Only key presence is checked here. A value under "ads" that is
								// not an array makes getJSONArray throw, and the outer catch then
								// shows the retry view.
								if (jResponse.has("ads")){
									ArrayList<JAdsContent> ret = AdViewFactory.buildItemList(jResponse.getJSONArray("ads"), AdViewFactory.AdPlacement.KExtra);
									if (ret != null){
										ads.addAll(ret);
									}
								}
								
								com.google.gson.Gson converter = new com.google.gson.Gson();
								
								Type categories = new com.google.gson.reflect.TypeToken<List<CategoryInfo>>() {}.getType();
								Type actions = new com.google.gson.reflect.TypeToken<List<ActionItem>>() {}.getType();
								
								List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
								List<ActionItem> evs = new ArrayList<ActionItem>();
								
								// A parse failure in one list is printed and leaves that list
								// empty. Broken extras therefore still let the categories show.
								if (jcats != null){
									try {
										cats = (List<CategoryInfo>) converter.fromJson(jcats.toString(), categories);
									}catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								if (jevs != null){
									try {
										evs = (List<ActionItem>) converter.fromJson(jevs.toString(), actions);
									}catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								// With no categories, the bookmarks and the adapter are left as
								// they were, yet showContent still runs, so any earlier data stays
								// on screen.
								if (cats.size() > 0){
									
									// The bookmarks are replaced as a whole. Only categories with
									// a nonzero id or a non-empty event URL are kept, which are
									// exactly the two kinds openItem can open.
									Managers.getSettingsManager().clearBookmarks();
									
									for (int i = 0; i < cats.size(); i++){
										if (cats.get(i).getCat() != 0 || (cats.get(i).getEventUrl() != null && !cats.get(i).getEventUrl().equals(""))){
											Managers.getSettingsManager().addBookmark(cats.get(i));
										}
									}
									
									// load ads if available
									for (final JAdsContent t : ads){
										// Ad loads finish after setData below. Each one refreshes
										// only its own slot, using the position given in the ad
										// attributes.
										AdViewFactory.loadListAd(getActivity(), t, "section:extra", t.getAdsAttribute().getPosition(), new AdViewFactory.ListAdListener() {
											@Override
											public void onLoaded(Object obj) {
												// Only these three native ad types are stored. Any
												// other loaded object leaves the slot unchanged.
												if (obj instanceof NativeAd || obj instanceof com.google.android.gms.ads.formats.NativeAppInstallAd || obj instanceof com.google.android.gms.ads.formats.NativeContentAd){
													t.setAd(obj);
													// onDestroy nulls the adapter, so an ad that arrives
													// after the fragment is destroyed is dropped here.
													if (adapter != null){
														adapter.notifyItemChanged(t.getAdsAttribute().getPosition());
													}
												}
											}
											
											@Override
											public void onFailed() {
												t.setAd(null);
												if (adapter != null){
													adapter.notifyItemChanged(t.getAdsAttribute().getPosition());
												}
											}
										});
									}
									
									// The merge starts from the filtered bookmarks rather than the
									// raw categories, so dropped categories never reach the grid.
									List<CategoryInfo> merged = mergeItems(Managers.getSettingsManager().getBookmarks(), evs);
									adapter.setData(merged, ads);
								}
								showContent();
							} catch (Exception e) {
								e.printStackTrace();
								showRetry();
							}
						} else {
							showRetry();
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int spanCount = 2;
		
		if(AppUtils.isTablet()){
			spanCount = 3;
		} else {
			if(AppUtils.isLandscape(getActivity())){
				spanCount = 3;
			}
		}
		
		((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
	}
	
	@Override
	public void onTrimMemory(int level) {
	}
	
	@Override
	public void onClick(final View v) {
		// NO_POSITION is returned while the view is being removed or rebound, and such a tap is
		// ignored.
		final int position = recyclerView.getChildAdapterPosition(v);
		if (position != RecyclerView.NO_POSITION){
			Animation animation = PopupHelper.createBounceAnimation(new Runnable() {
				@Override
				public void run() {
					
					// The position is captured at tap time and looked up only when the bounce
					// ends, so the item is read from the adapter's list as it is then.
					Object item = adapter.getItems().get(position);
					
					if (item instanceof ActionItem){
						openAdItem(position);
					} else if (item instanceof CategoryInfo){
						openItem(position);
					}
				}
			});
			
			v.startAnimation(animation);
		}
	}
	
	private void openItem(int position) {
		
		CategoryInfo cti = (CategoryInfo) adapter.getItems().get(position);
		
		TrackerHub.logFlurryEventPairs("Home Read News", new Pair<String, String>("", "Special"));
		TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaExtraAct, "Open Extra", cti.getTitle());
		TrackerHub.logFbEvent(getActivity(), "Open Extra");
		TrackerHub.trackMoEngage(getActivity(), "Open Extra", new String[]{"Ekstra Name"}, new String[]{cti.getTitle()});
		
		// A category id opens the article pager on the special tab. A zero id falls back to the
		// event web page at the category's event URL.
		if (cti.getCat() != 0){
			Intent intent = new Intent(getActivity(), ArticleListPagerActivity.class);
			intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", cti.getHeaderColor());
			intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
			intent.putExtra("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_CATEGORY_ID", cti.getCat());
			intent.putExtra("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_TAB_INDEX", Category.CategoryTab.KSpecial.getCode());
			startActivity(intent);
			
			AppLogger.log("special", "special: " + cti.getCat());
		} else {
			Intent intent = new Intent(getActivity(), EventWebActivity.class);
			intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", cti.getHeaderColor());
			intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE", cti.getTitle());
			intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL", cti.getEventUrl());
			startActivity(intent);
		}
	}
	
	private void openAdItem(int position) {
		ActionItem item = (ActionItem) adapter.getItems().get(position);
		
		TrackerHub.logFlurryEventPairs("Home Read News", new Pair<String, String>("", "Special"));
		TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaExtraAct, "Open Extra", item.getTitle());
		TrackerHub.logFbEvent(getActivity(), "Open Extra");
		TrackerHub.trackMoEngage(getActivity(), "Open Extra", new String[]{"Ekstra Name"}, new String[]{item.getTitle()});
		
		// Only action 1, which opens the most-downloaded ad list, is handled. Any other action
		// value is tracked but opens nothing.
		if (item.getAction() == 1){
			Intent intent = new Intent(getActivity(), AdListActivity.class);
			intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", item.getHeaderColor());
			intent.putExtra("id.co.quavinia.ui.activity.AdListActivity.title", getString(R.string.txt_category_title_mostdownloaded));
			intent.putExtra("id.co.quavinia.ui.activity.AdListActivity.variant", 1);
			startActivity(intent);
		}
	}
	
	// interleave categories with extra items placed at their configured positions
	private List<CategoryInfo> mergeItems(List<CategoryInfo> cats, List<ActionItem> ads){
		
		// A raw list is needed because it holds both CategoryInfo and ActionItem objects. onClick
		// tells them apart with instanceof.
		List merged = new ArrayList();
		
		Queue<CategoryInfo> cqueue    = new LinkedList<>();
		Queue<ActionItem>   adsqueue  = new LinkedList<>();
		
		cqueue.addAll(cats);
		adsqueue.addAll(ads);
		
		int loop = 0;
		int skip = 0;
		
		while(cqueue.size() > 0 || adsqueue.size() > 0) {
			ActionItem next = null;
			// Any queued item whose position is reached (or already passed, e.g. a second item
			// with the same position) is taken, so the loop always ends.
			for (ActionItem item : adsqueue){
				if (item.getPos() <= loop){
					next = item;
					break;
				}
			}
			adsqueue.remove(next);
			if (next != null){
				// Example with categories A, B, C and active items at positions 1 and 10. Loop 0
				// adds A; loop 1 adds the item at 1 (1 <= 3+0) and skip becomes 1; loops 2 and 3
				// add B and C; loops 4 to 9 only count up; at loop 10 the item at 10 fails 10 <=
				// 3+1 and is dropped. The result is A, item, B, C.
				if (next.isActive() && next.getPos() <= cats.size() + skip){
					merged.add(next);
				}
				// Inactive or out-of-range items still raise skip, because they use up a loop step
				// just as an added item does.
				skip++;
			} else {
				if (cqueue.size() > 0){
					merged.add(cqueue.poll());
				}
			}
			// loop counts steps rather than merged entries, so a dropped item still shifts the
			// positions that later items are compared against.
			loop++;
		}
		return merged;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The click listener is detached and the views are released. Later ad callbacks then find
		// a null adapter and do nothing.
		if (adapter != null){
			adapter.setItemClickListener(null);
			adapter = null;
		}
		
		statusView = null;
		host = null;
		
		if (refreshLayout != null){
			refreshLayout.removeAllViews();
			refreshLayout = null;
		}
		
		if (recyclerView != null){
			recyclerView.removeAllViews();
			recyclerView = null;
		}
	}
}
