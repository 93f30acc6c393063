/*
 * Shows trending topics as a staggered grid with native ads mixed in, and opens
 * EventArticleListActivity for a tapped topic. One API call returns JSON with optional "topics"
 * and "ads" arrays. Topics are parsed with Gson and ads through AdViewFactory, and each ad then
 * loads on its own and refreshes its own cell. Views are wired in onViewCreated, which also starts
 * the first load. onResume and onConfigurationChanged recompute the column count, and
 * onStart/onStop bracket tracker sessions.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.appsee.Appsee;
import com.facebook.ads.NativeAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import id.co.quavinia.adapter.TrendingTopicAdapter;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.EventArticleListActivity;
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

import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class TrendingTopicFragment extends BaseFragment implements ComponentCallbacks2, View.OnClickListener {


    private StaggeredRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private LoadingStateController loader;

    private TrendingTopicAdapter adapter;

    /**
     * Checked before each request and cleared when a result arrives, so fetchTrendingTopics skips
     * sending while it is set.
     */
    private boolean loading;

    private BaseThemeActivity activity;
    /**
     * Describes the trending section itself: its id is sent to getTrendingCategories, and its
     * title becomes the header of the article list opened on tap.
     */
    private CategoryMenuItem categoryItem;

    public static TrendingTopicFragment newInstance() {
        return new TrendingTopicFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (BaseThemeActivity) getActivity();
        // Built here because getString needs the fragment attached. Its title is the upper-cased
        // trending label.
        categoryItem = new CategoryMenuItem("Kategori", 59, "default", getString(R.string.babe_category_trending_topic).toUpperCase(), 0, "#212121");
    }

    @Override
    public void onVisible() {
        super.onVisible();

        // Uses the adapter created in onViewCreated, so this must only run once the view exists.
        // An empty grid triggers another fetch.
        if (adapter.getItems().size() == 0) {
            fetchTrendingTopics();
        }

        // Redraws all cells on every showing, including ads whose content may have arrived while
        // the tab was hidden.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.log("appsee", "screen: Trending");
        Appsee.startScreen("Trending");
        TrackerHub.sendScreenIfValid(getActivity(), "Trending");

        // Column rule: a tablet always gets 3, otherwise landscape gets 3 and portrait gets 2. For
        // example, a phone in portrait gets 2. The layout manager set in onViewCreated is reused
        // and only its span count changes.
        int column = AppUtils.isTablet() ? 3 : (AppUtils.isLandscape(getActivity()) ? 3 : 2);
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(column);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopAll in onStop, so trackers run only while the fragment is started.
        TrackerHub.startAll(getActivity(), "Trending");
    }

    @Override
    public void onStop() {
        super.onStop();
        TrackerHub.stopAll(getActivity());
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is switched to a tab-less toolbar before the layout is inflated.
        activity.setHasTabs(false);
        activity.updateToolbar();
        return inflater.inflate(R.layout.fragment_trending_topic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (StaggeredRefreshLayout) view.findViewById(R.id.swipeContainer);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvContainer);

        loader = new LoadingStateController(getActivity(),
                (LinearLayout) view.findViewById(R.id.llProgressBar),
                (JTextView) view.findViewById(R.id.txtLoad),
                (ProgressBar) view.findViewById(R.id.pbLoading),
                (FrameLayout) view.findViewById(R.id.btnLoad));

        // The initial span count uses the same tablet/landscape rule as onResume, so the grid
        // starts with the right number of columns.
        adapter = new TrendingTopicAdapter(getActivity());
        int column = AppUtils.isTablet() ? 3 : (AppUtils.isLandscape(getActivity()) ? 3 : 2);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(column, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        refreshLayout.setColorSchemeResources(R.color.JTBlue, R.color.JTGreen, R.color.JTRed, R.color.JTYellowLighter);
        refreshLayout.setChildView(recyclerView);
        // A pull-to-refresh simply refetches. The spinner is stopped in the result callback before
        // any branch.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTrendingTopics();
            }
        });

        activity.setTitle(getString(R.string.tab_title_trending));
        // The orange category color is both saved in preferences and applied to the activity
        // header.
        Managers.getPrefManager().setCategoryColor("#FF5722");
        activity.setHeaderColor(Color.parseColor("#FF5722"));

        // The first load always shows the full loader, hiding the grid until a result arrives.
        showLoading();
        fetchTrendingTopics();
    }

    private void showLoading() {
        refreshLayout.setVisibility(View.GONE);

        loader.showLoading(getString(R.string.txt_load_data));
    }

    /**
     * Guarded against a detached fragment, since callbacks can arrive after it leaves its
     * activity.
     */
    private void showList() {
        if (getActivity() != null) {
            refreshLayout.setVisibility(View.VISIBLE);

            loader.hide();
        }
    }

    /**
     * Hides the grid and offers a button that calls fetchTrendingTopics again. It does nothing
     * when the fragment has no activity.
     */
    private void showRetry() {
        if (getActivity() != null) {
            refreshLayout.setVisibility(View.GONE);

            Runnable reloadTask = new Runnable() {
                @Override
                public void run() {
                    fetchTrendingTopics();
                }
            };

            loader.showRetry(reloadTask, getString(R.string.txt_load_click_to_refresh), getString(R.string.txt_load_data));
        }
    }

    private void fetchTrendingTopics() {
        if (!loading) {
            BabeApiClient.getInstance(getActivity()).getTrendingCategories(categoryItem.getId(), new BabeApiClient.ResultCallback() {
                @Override
                public void onResult(int resultCode, String json) {
                    loading = false;

                    // Results that arrive after the activity has gone are dropped, but the loading
                    // flag above is still cleared first.
                    if (PopupHelper.isActivityAlive(activity)) {

                        refreshLayout.setRefreshing(false);

                        if (resultCode < 0) {
                            showRetry();
                        } else {
                            Gson g = new Gson();
                            Type type = new TypeToken<List<CategoryMenuItem>>() {
                            }.getType();
                            try {
                                List<CategoryMenuItem> topics = new ArrayList<>();
                                List<JAdsContent> ads = new ArrayList<>();

                                // Both keys are optional: a missing "topics" leaves the list
                                // empty, which leads to the retry view. A missing "ads" simply
                                // shows topics without ads.
                                JSONObject response = new JSONObject(json);

                                if (response.has("topics")) {
                                    topics.addAll((List<CategoryMenuItem>) g.fromJson(response.getJSONArray("topics").toString(), type));
                                }

                                if (response.has("ads")) {
                                    // Ads are built for the trending placement. A null list from
                                    // the factory is treated as no ads.
                                    ArrayList<JAdsContent> jAds = AdViewFactory.buildItemList(response.getJSONArray("ads"), AdViewFactory.AdPlacement.KTrendingTopic);
                                    if (jAds != null) {
                                        ads.addAll(jAds);
                                    }
                                }

                                // Ads are requested only when there are topics to show. An empty
                                // topic list shows the retry view even when the request itself
                                // succeeded.
                                if (topics.size() > 0) {
                                    for (final JAdsContent item : ads) {
                                        // Each ad loads on its own with its own listed position.
                                        // Its result only fills that ad item and redraws the cell
                                        // at that position, so ads can arrive in any order after
                                        // the grid is shown.
                                        AdViewFactory.loadListAd(getActivity(), item, "section:trending", item.getAdsAttribute().getPosition(), new AdViewFactory.ListAdListener() {
                                            @Override
                                            public void onLoaded(Object object) {
                                                // Only these three native ad types are stored. Any
                                                // other object is ignored and the cell keeps its
                                                // current state.
                                                if (object instanceof NativeAd
                                                        || object instanceof com.google.android.gms.ads.formats.NativeAppInstallAd
                                                        || object instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                                                    item.setAd(object);
                                                    if (adapter != null) {
                                                        adapter.notifyItemChanged(item.getAdsAttribute().getPosition());
                                                    }
                                                }
                                            }

                                            // A failed load stores null as the ad, so the adapter
                                            // can redraw that cell as having no ad.
                                            @Override
                                            public void onFailed() {
                                                item.setAd((Object) null);
                                                if (adapter != null) {
                                                    adapter.notifyItemChanged(item.getAdsAttribute().getPosition());
                                                }
                                            }
                                        });
                                    }

                                    // Given to the adapter after all ad loads are started. The ad
                                    // callbacks touch the adapter only when it is non-null, so an
                                    // answer after onDestroy is ignored.
                                    adapter.setItems(topics, ads);

                                    showList();
                                } else {
                                    showRetry();
                                }
                            } catch (Exception e) {
                                showRetry();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Same column rule as onResume, applied when orientation changes without recreating the
        // fragment. For example, a phone turned to landscape goes from 2 to 3.
        int column = AppUtils.isTablet() ? 3 : (AppUtils.isLandscape(getActivity()) ? 3 : 2);
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(column);
    }

    /**
     * Required by ComponentCallbacks2. No memory is released here.
     */
    @Override
    public void onTrimMemory(int i) {
    }

    @Override
    public void onClick(View view) {
        final int position = this.recyclerView.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION) {
            // The topic is read from the adapter at tap time, before the animation, and captured
            // as final for the Runnable. The position comes from the RecyclerView and is filtered
            // against NO_POSITION.
            final CategoryMenuItem item = (CategoryMenuItem) adapter.getItems().get(position);
            view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                @Override
                public void run() {
                    TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaTrendingAct, "Select Trending", position + " - " + item.getTitle());
                    TrackerHub.trackMoEngage(getActivity(), "Open Trending", new String[]{"Trending Name"}, new String[]{item.getTitle()});
                    TrackerHub.logFbEvent(getActivity(), "Read Trending Topics");

                    Map<String, String> fieldMap = new HashMap<String, String>();
                    fieldMap.put("item", "[]");
                    fieldMap.put("type", "");
                    fieldMap.put("pos", "");
                    fieldMap.put("data", "[]");
                    // The location holds the tapped topic's own id. A topic with id 12, for
                    // instance, logs loc "trend:12".
                    fieldMap.put("loc", String.format(Locale.getDefault(), "trend:%d", item.getId()));
                    TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0.0, fieldMap);

                    Intent intent = new Intent(getActivity(), EventArticleListActivity.class);
                    // The title comes from this fragment's trending category, not from the tapped
                    // topic. The topic itself travels as the categoryMenuItem extra.
                    intent.putExtra("id.co.quavinia.ui.activity.EventArticleListActivity.title", categoryItem.getTitle());
                    intent.putExtra("id.co.quavinia.ui.activity.EventArticleListActivity.categoryMenuItem", item);
                    getActivity().startActivity(intent);
                }
            }));
        }
    }

    @Override
    public void onDestroy() {
        // Child views are removed and every reference is dropped before super.onDestroy. The click
        // listener is cleared first so the adapter no longer refers to this fragment.
        loader = null;
        refreshLayout.removeAllViews();
        refreshLayout = null;
        recyclerView.removeAllViews();
        recyclerView = null;
        if (adapter != null) {
            adapter.setOnItemClickListener(null);
            adapter = null;
        }
        categoryItem = null;

        activity = null;
        super.onDestroy();
    }
}
