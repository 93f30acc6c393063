/*
 * Runs the "top comments" tab: on first showing it loads the most-commented items from the article
 * manager, shows them in a one-column list, and on tap opens the commented article through
 * NotificationNewsDetailsActivity. Views are built in onCreateView, loading starts from onVisible,
 * and the manager's callback in fetchComments picks one of three states: list, empty text, or
 * retry button. The reloading flag tells that callback whether the request came from a
 * pull-to-refresh or a full load. onDestroy nulls the views and adapter, and the callback checks
 * for that before touching them.
 */
package id.co.quavinia.ui.fragment;

import android.content.Intent;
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

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.TopCommentAdapter;
import id.co.quavinia.core.ArticleComment;
import id.co.quavinia.core.ContentManager2.TopCommentsCallback;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.NotificationNewsDetailsActivity;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.ui.component.StaggeredRefreshLayout;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import technology.mainspring.babenews.R;

public class TopCommentFragment extends BaseFragment implements View.OnClickListener {

    private BaseThemeActivity activity;

    private StaggeredRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private JTextView emptyText;
    private LoadingStateController loader;
    private TopCommentAdapter adapter;

    /**
     * Set by every call to loadTopComments and read when the result arrives. It covers only the
     * latest request, so a refresh started while a full load is pending decides how that load's
     * error is shown.
     */
    private boolean reloading;

    public static TopCommentFragment newInstance() {
        TopCommentFragment fragment = new TopCommentFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here and cleared in onDestroy. showLoading and showRetry check it, or the
        // activity's liveness, before touching views.
        activity = (BaseThemeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_staggeredgrid_refreshable, container, false);
        // The loader drives the progress row, its text, the spinner and the retry button from the
        // inflated layout. It must exist before any show* method runs.
        loader = new LoadingStateController(activity,
                (LinearLayout) view.findViewById(R.id.llProgressBar),
                (JTextView) view.findViewById(R.id.txtLoad),
                (ProgressBar) view.findViewById(R.id.pbLoading),
                (FrameLayout) view.findViewById(R.id.btnLoad));
        recyclerView = (RecyclerView) view.findViewById(R.id.listContainer);
        refreshLayout = (StaggeredRefreshLayout) view.findViewById(R.id.swipeContainer);
        emptyText = (JTextView) view.findViewById(R.id.txtEmpty);
        refreshLayout.setChildView(recyclerView);
        // Starts with an empty list. onVisible uses this emptiness to decide whether a fetch is
        // needed.
        adapter = new TopCommentAdapter(getActivity(), new ArrayList<ArticleComment>(), false);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        PopupHelper.setOverscrollGlowColor(activity, recyclerView);
        refreshLayout.setChildView(recyclerView);
        // A pull-to-refresh keeps the current list on screen and only spins, because
        // loadTopComments(true) goes through showRefreshing rather than showLoading.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTopComments(true);
            }
        });
        return view;
    }

    @Override
    public void onVisible() {
        super.onVisible();

        AppLogger.log("appsee", "screen: Sosial - Top Komentar");
        Appsee.startScreen("Sosial - Top Komentar");
        TrackerHub.sendScreenIfValid(activity, "Sosial - Top Komentar");

        // Navigation event for this tab. It has no item or position, so item and data are empty
        // JSON arrays and loc names the tab.
        Map<String, String> fieldMap = new HashMap<String, String>();
        fieldMap.put("item", "[]");
        fieldMap.put("type", "");
        fieldMap.put("loc", "tab:most_comments");
        fieldMap.put("pos", "");
        fieldMap.put("data", "[]");
        TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0.0, fieldMap);

        // Only the first showing, or one after an empty result, triggers a fetch. Later showings
        // reuse the adapter's data and just reveal the list.
        if (adapter.getComments().size() == 0) {
            loadTopComments(false);
        } else {
            showList();
        }
    }

    /**
     * Chooses the on-screen state before the request goes out: a refresh keeps the list visible
     * with the swipe spinner, while a full load hides list and empty text behind the loader. The
     * flag is stored so fetchComments can react to errors the same way.
     */
    private void loadTopComments(boolean reload) {
        reloading = reload;
        if (reloading) {
            showRefreshing();
        } else {
            showLoading();
        }

        fetchComments();
    }

    private void showLoading() {
        if (activity != null) {
            refreshLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            loader.showLoading(getString(R.string.txt_load_comments));
        }
    }

    /**
     * Hides both the list and the loader and shows the empty message. The text reuses the string
     * resource that TopCommentatorFragment also shows.
     */
    private void showEmpty() {
        refreshLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        loader.hide();
        emptyText.setText(getResources().getString(R.string.txt_load_empty_top_commentator));
    }

    /**
     * Also used on re-showing a tab that already has data, so it must not clear or reload
     * anything.
     */
    private void showList() {
        refreshLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        loader.hide();
    }

    /**
     * Logs the tap to two trackers, then opens the commented article. The intent carries the
     * article id as a string, category 101, a label, a header color and the tab as tracking
     * location.
     */
    private void openComment(int position) {
        // The label packs position, article title and comment text. For example, position 2 gives
        // "[2]-[<title>]-[<comment>]". The position indexes the adapter's list directly, so it
        // must be a valid adapter position, as onClick ensures.
        TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaSocialAct, "Read Top Komentar", String.format(Locale.getDefault(), "[%d]-[%s]-[%s]", position, adapter.getComments().get(position).getArticleTitle(), adapter.getComments().get(position).getContent()));

        Intent intent = new Intent(activity, NotificationNewsDetailsActivity.class);
        intent.putExtra("msgtype", String.valueOf(1));
        intent.putExtra("id", String.valueOf(adapter.getComments().get(position).getArticleId()));
        intent.putExtra("cat", 101);
        intent.putExtra("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL", getString(R.string.babe_category_home_top_comment).toUpperCase());
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#22B473");
        intent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION", "tab:most_comments");

        // Six slots, all filled below. Index 0 and 1 are set in both branches, and 2 to 5 come
        // after.
        Property[] property = new Property[6];

        // A positive parent id means the row is a reply, so the article opens on that reply and
        // analytics records it. Otherwise the top-level comment id is used. The category id is
        // logged the same way in both branches.
        if (adapter.getComments().get(position).getParentId() > 0) {
            intent.putExtra("comment_id", String.valueOf(adapter.getComments().get(position).getParentId()));
            property[0] = new Property("id", String.valueOf(adapter.getComments().get(position).getParentId()));
            property[1] = new Property("cid", String.valueOf(adapter.getComments().get(position).getCatId()));
        } else {
            intent.putExtra("comment_id", String.valueOf(adapter.getComments().get(position).getCommentId()));
            property[0] = new Property("id", String.valueOf(adapter.getComments().get(position).getCommentId()));
            property[1] = new Property("cid", String.valueOf(adapter.getComments().get(position).getCatId()));
        }

        property[2] = new Property("type", "");
        property[3] = new Property("pid", "-1");
        property[4] = new Property("label", new String[0]);
        property[5] = new Property("pos", position);

        Map<String, String> fieldMap = new HashMap<String, String>();
        // Each Property is serialized as one object, and that object becomes the single element of
        // the JSON array stored under "item".
        fieldMap.put("item", Property.toArrayJson(new String[] { Property.toObjectJson(property) }));
        fieldMap.put("type", "");
        fieldMap.put("loc", "tab:most_comments");
        fieldMap.put("pos", "");
        fieldMap.put("data", "[]");
        TrackerHub.logEvent2(activity, TrackerHub.AnalyticsEvent.KClick, 0.0, fieldMap);

        startActivity(intent);
    }

    /**
     * The callback runs when the manager answers, possibly after onDestroy has nulled the fields.
     * That is why it checks refreshLayout and adapter first.
     */
    private void fetchComments() {
        Managers.getArticleManager()
                .loadTopComments(new TopCommentsCallback() {
                    @Override
                    public void onResult(ErrorCode error, List<ArticleComment> comments) {
                        if (refreshLayout == null || adapter == null) {
                            return;
                        }
                        // On error the retry view appears only for non-refresh loads. A failed
                        // refresh leaves the list as it was and stops the spinner.
                        if (error != ErrorCode.EErrNone) {
                            refreshLayout.setRefreshing(false);
                            if (!reloading) {
                                showRetry();
                            }
                        } else {
                            // The visible state is chosen from the new list's size before the
                            // adapter receives it. Both branches then hand the list to the
                            // adapter, so an empty result also replaces older rows.
                            if (comments.size() > 0) {
                                showList();
                            } else {
                                showEmpty();
                            }
                            adapter.setComments(comments);
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * The retry button reruns a full load (reload false), so a tap returns to the loading view
     * rather than the refresh spinner. Nothing is shown once the activity is no longer alive.
     */
    private void showRetry() {
        if (PopupHelper.isActivityAlive(activity)) {
            Runnable reloadTask = new Runnable() {
                @Override
                public void run() {
                    loadTopComments(false);
                }
            };
            loader.showRetry(reloadTask, getString(R.string.txt_load_click_to_refresh), getString(R.string.txt_load_data));
        }
    }

    /**
     * Used only for pull-to-refresh: the list stays visible and any loader or retry view from an
     * earlier failure is hidden.
     */
    private void showRefreshing() {
        refreshLayout.setVisibility(View.VISIBLE);
        loader.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping these references lets the null check in fetchComments detect a late callback
        // and return without touching views.
        refreshLayout = null;
        adapter = null;
        activity = null;
        recyclerView = null;
        loader = null;
    }

    @Override
    public void onClick(View view) {
        // The position is taken before the animation starts and captured for the Runnable.
        // NO_POSITION, for a view not bound to adapter data, is ignored so openComment never
        // indexes out of range.
        final int position = recyclerView.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION) {
            view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                @Override
                public void run() {
                    openComment(position);
                }
            }));
        }
    }
}
