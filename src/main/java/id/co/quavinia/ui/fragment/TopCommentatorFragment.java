/*
 * Runs a tab listing top commentators for one section. The section number comes from the fragment
 * arguments, and a tapped row opens that user's profile in ProfilePagerActivity. The list loads on
 * first showing or on pull-to-refresh through the API client, whose JSON answer is parsed into
 * Commentator objects. The result then switches between the list, empty text, or a retry button. A
 * shared reloading flag decides whether an error shows the retry button, and onDestroy drops views
 * and adapter references.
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

import id.co.quavinia.adapter.CommentatorAdapter;
import id.co.quavinia.core.Commentator;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.ProfilePagerActivity;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.ui.component.StaggeredRefreshLayout;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

public class TopCommentatorFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the section and onCreate reads it back.
     */
    private final static String ARG_SECTION = "id.co.quavinia.ui.fragment.TopCommentatorListFragment.ARG_SECTION";

    private BaseThemeActivity activity;

    private StaggeredRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private JTextView emptyText;
    private LoadingStateController loader;
    private CommentatorAdapter adapter;

    /**
     * Stays 0 when the fragment was created without arguments. Otherwise it holds the value given
     * to newInstance and is sent with every getTopCommentators request.
     */
    private int section = 0;
    private boolean reloading;

    /**
     * Pass the section here rather than through the constructor, so it is stored in the arguments
     * Bundle that onCreate reads.
     */
    public static TopCommentatorFragment newInstance(int section) {
        TopCommentatorFragment fragment = new TopCommentatorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            section = getArguments().getInt(ARG_SECTION);
        }
        activity = (BaseThemeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_staggeredgrid_refreshable, container, false);
        loader = new LoadingStateController(activity,
                (LinearLayout) view.findViewById(R.id.llProgressBar),
                (JTextView) view.findViewById(R.id.txtLoad),
                (ProgressBar) view.findViewById(R.id.pbLoading),
                (FrameLayout) view.findViewById(R.id.btnLoad));
        recyclerView = (RecyclerView) view.findViewById(R.id.listContainer);
        refreshLayout = (StaggeredRefreshLayout) view.findViewById(R.id.swipeContainer);
        emptyText = (JTextView) view.findViewById(R.id.txtEmpty);
        adapter = new CommentatorAdapter(getActivity(), new ArrayList<Commentator>());
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        PopupHelper.setOverscrollGlowColor(activity, recyclerView);
        refreshLayout.setChildView(recyclerView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUsers(true);
            }
        });
        return view;
    }

    @Override
    public void onVisible() {
        super.onVisible();

        AppLogger.log("appsee", "screen: Sosial - Top User");
        Appsee.startScreen("Sosial - Top User");
        TrackerHub.sendScreenIfValid(activity, "Sosial - Top User");

        Map<String, String> fieldMap = new HashMap<String, String>();
        fieldMap.put("item", "[]");
        fieldMap.put("type", "");
        fieldMap.put("loc", "tab:top_commentators");
        fieldMap.put("pos", "");
        fieldMap.put("data", "[]");
        TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0.0, fieldMap);

        // Only an empty adapter triggers a load. When data exists, the views stay in whatever
        // state they were left.
        if (adapter.getCommentators().size() == 0) {
            loadUsers(false);
        }
    }

    /**
     * Stores the refresh flag for fetchUsers' callback, then shows either the swipe spinner
     * (refresh) or the full loader before the request is sent.
     */
    private void loadUsers(boolean reload) {
        reloading = reload;
        if (reloading) {
            showRefreshing();
        } else {
            showLoading();
        }

        fetchUsers();
    }

    private void showLoading() {
        if (activity != null) {
            refreshLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            loader.showLoading(getString(R.string.txt_load_data));
        }
    }

    private void showEmpty() {
        refreshLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        loader.hide();
        emptyText.setText(getResources().getString(R.string.txt_load_empty_top_commentator));
    }

    private void showList() {
        refreshLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        loader.hide();
    }

    private void fetchUsers() {
        // The section chosen at creation selects which ranking the API returns. The answer arrives
        // as a result code plus raw JSON text.
        BabeApiClient.getInstance(getActivity()).getTopCommentators(section, new BabeApiClient.ResultCallback() {
            @Override
            public void onResult(int resultCode, String json) {
                // Checked on arrival so that nothing runs on views once the activity is gone. A
                // dead activity means the result is dropped silently.
                boolean isAlive = PopupHelper.isActivityAlive(getActivity());
                try {
                    if (isAlive) {
                        // The retry view appears only for a negative code on a full load. Every
                        // other case, including a negative code during a refresh, goes on to
                        // parsing, and a parse failure lands in the catch below.
                        if (resultCode < 0 && !reloading) {
                            showRetry();
                        } else {
                            // A null or empty parse result shows the empty text. The same value is
                            // then given to the adapter either way.
                            List<Commentator> commentator = Commentator.parseCommentators(json);
                            if (commentator != null && commentator.size() > 0) {
                                showList();
                            } else {
                                showEmpty();
                            }
                            adapter.setCommentators(commentator);
                            refreshLayout.setRefreshing(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!reloading) {
                        showRetry();
                    }
                }
            }
        });
    }

    /**
     * The profile screen opens with tabs disabled and the user id as a long extra.
     */
    private void openProfile(long userId) {
        Intent intent = new Intent(activity, ProfilePagerActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", false);
        intent.putExtra("id.co.quavinia.ui.activity.ProfilePagerActivity.INTENT_EXTRA_USER_ID", userId);
        activity.startActivity(intent);
    }

    /**
     * Unlike a refresh, the list is hidden first so only the loader's retry button remains. The
     * button restarts a full load.
     */
    private void showRetry() {
        refreshLayout.setVisibility(View.GONE);
        Runnable reloadTask = new Runnable() {
            @Override
            public void run() {
                loadUsers(false);
            }
        };
        loader.showRetry(reloadTask, getString(R.string.txt_load_click_to_refresh), getString(R.string.txt_load_data));
    }

    private void showRefreshing() {
        refreshLayout.setVisibility(View.VISIBLE);
        loader.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, onClick and any late API result would find null fields. fetchUsers relies on
        // the activity-alive check to stop in time.
        refreshLayout = null;
        adapter = null;
        activity = null;
        recyclerView = null;
        loader = null;
    }

    @Override
    public void onClick(View view) {
        // The Runnable reads the commentator from the adapter when it runs, not when the tap
        // happens. It uses the adapter position captured here, after NO_POSITION has been filtered
        // out.
        final int position = recyclerView.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION) {
            view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                @Override
                public void run() {
                    openProfile(adapter.getCommentators().get(position).getUserId());
                }
            }));
        }
    }
}
