/*
 * Lists the article comments a user has posted, either the signed-in user's own history or another
 * user's comments under a profile header, and reports impression and click events through
 * TrackerHub. With no userId argument the comments are fetched directly through BabeApiClient.
 * With a userId, the profile is first fetched through an HttpRequest whose result arrives in
 * onComplete with id 0, its header is added to the list, and then that user's comments are
 * fetched. The comments list is passed to CommentAdapter2 and refilled in place before the adapter
 * is notified. The highlighted and pinned flags on each comment mark clicks and impressions
 * already reported, and resetState clears both.
 */
package id.co.quavinia.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.CommentAdapter2;
import id.co.quavinia.core.ArticleComment;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.UserProfile;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.NotificationNewsDetailsActivity;
import id.co.quavinia.ui.activity.ProfilePagerActivity;
import id.co.quavinia.ui.component.JCircleImageView;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.util.PopupHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class ProfileCommentsFragment extends BaseFragment implements HttpManagerObserver {
    /**
     * Set in onCreate by casting to ProfilePagerActivity, so the fragment must be hosted by that
     * activity.
     */
    private BaseThemeActivity activity;
    private JTextView emptyView;
    private ListView listView;
    private List<ArticleComment> comments;
    private CommentAdapter2 adapter;
    /**
     * Created on first remote load, reused for retries, and cancelled in onDestroy.
     */
    private HttpRequest request;
    /**
     * Holds -1 when the fragment was built with newInstance, which selects the signed-in user's
     * own history.
     */
    private long userId;

    /**
     * Passed as the first argument when the HttpRequest is built.
     */
    private final int loadingMode = 1;
    private final int idleMode = 0;

    /**
     * Becomes true once a KShow event has been sent; resetState sets it back to false.
     */
    private boolean historyTracked = false;
    private LoadingStateController loadingView;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
            view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                @Override
                public void run() {
                    // List positions count the header view. For example, with one header, a tap at
                    // position 3 is comment index 2.
                    int realPosition = position - listView.getHeaderViewsCount();
                    // Deleted comments still get the bounce animation but do not open.
                    if (!comments.get(realPosition).isDeleted()) {
                        openComment(realPosition);
                    }
                }
            }));
        }
    };

    public static ProfileCommentsFragment newInstance() {
        ProfileCommentsFragment instance = new ProfileCommentsFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Stores the user id that onCreate reads back; without it the id defaults to -1.
     */
    public static ProfileCommentsFragment newInstanceForUser(long userId) {
        ProfileCommentsFragment instance = new ProfileCommentsFragment();
        Bundle args = new Bundle();
        args.putLong("userId", userId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onFailure(HttpRequest httpRequest, int i) {

        // Only request id 0, the profile request, is handled, and its failure shows the retry
        // view.
        switch (i) {
            case 0:
                showError();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows, so flag changes made while another screen was open show on return.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onComplete(HttpRequest httpRequest, int i, Response2 response) {
        // Skips all UI work if the activity has gone while the request was running.
        if (!PopupHelper.isActivityAlive(getActivity())) {
            return;
        }

        if (response != null && response.getStatusCode() >= 0) {
            switch (i) {
                case 0:
                    try {
                        // The body is a JSON object whose data field holds the profile. Any parse
                        // error falls through to the retry view.
                        JSONObject result = new JSONObject(new String(response.getBody()));
                        UserProfile profile = new Gson().fromJson(result.getString("data"), UserProfile.class);
                        showHeader(profile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError();
                    }
                    break;
            }
        } else {
            showError();
        }
    }

    @Override
    public void onProgress(HttpRequest httpRequest, int i, double v) {

    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        activity = (ProfilePagerActivity) getActivity();
        comments = new ArrayList<>();
        // -1 is the default when the bundle has no userId.
        userId = getArguments().getLong("userId", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
        listView = (ListView) view.findViewById(R.id.lvNews);
        emptyView = (JTextView) view.findViewById(R.id.txtEmpty);

        PopupHelper.setOverscrollGlowColor(activity, listView);

        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(new CommentScrollListener());

        adapter = new CommentAdapter2(activity, comments, false);
        listView.setAdapter(adapter);
        loadingView = new LoadingStateController(activity,
                (LinearLayout) view.findViewById(R.id.llProgressBar),
                (JTextView) view.findViewById(R.id.txtLoad),
                (ProgressBar) view.findViewById(R.id.pbLoading),
                (FrameLayout) view.findViewById(R.id.btnLoad));

        return view;
    }

    @Override
    public void onVisible() {
        super.onVisible();

        // onDestroy nulls the list, so it is recreated before its size is read.
        if (comments == null) {
            comments = new ArrayList<>();
        }

        if (comments.size() == 0) {
            // -1 means no user was given: show the current user's own history
            if (userId == -1)
                loadLocalComments(userId);
            else
                loadRemoteComments(userId);
        } else {
            if (!historyTracked) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackImpressions("history:3");
                    }
                }, 100);
            }
        }
    }

    private void loadLocalComments(long userId) {
        showLoading();

        // A -1 argument is replaced by the signed-in user's id from the preferences; any other
        // value uses the field.
        BabeApiClient.getInstance(getActivity()).getHistoryComments(userId == -1 ? Managers.getPrefManager().getUserId() : this.userId, new BabeApiClient.ResultCallback() {
            @Override
            public void onResult(int statusCode, String content) {
                try {
                    // Only status 200 fills the list. It is cleared first so that a retry does not
                    // add the same comments twice.
                    if (statusCode == 200) {
                        comments.clear();
                        comments.addAll(ArticleComment.parseTopComments(content));
                        showComments();
                    } else {
                        showError();
                    }
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                    showError();
                }
            }
        });
    }

    private void loadRemoteComments(long userId) {
        showLoading();

        if (request == null) {
            request = new HttpRequest(loadingMode, this);
        }

        // This local named request is the factory. The field this.request is the HttpRequest that
        // receives the response under id 0.
        BabeRequestFactory request = BabeRequestFactory.getInstance();
        request.sendRequestDefault(this.request, 0, request.retrieveUserProfile(activity, userId));
    }

    private void showHeader(UserProfile profile) {
        // A new header is inflated on each call, but it is added to the list only when none is
        // attached yet.
        View header = activity.getLayoutInflater().inflate(R.layout.header_profile, null, false);
        JCircleImageView photo = (JCircleImageView) header.findViewById(R.id.imgUser);
        JTextView name = (JTextView) header.findViewById(R.id.txtName);

        photo.setFixedSize(R.drawable.ic_user_default);
        name.setText(profile.getName());

        if (listView.getHeaderViewsCount() <= 0) {
            listView.addHeaderView(header, null, false);
        }

        id.co.quavinia.util.ImageLoader.loadImage(getContext(), profile.getAvatarUrl(), photo, id.co.quavinia.util.ImageLoader.ImageType.KAvatarPicture);

        // The verified badge and text are shown only for status 1 and hidden for every other
        // value.
        if (profile.getVerifiedStatus() == 1) {
            header.findViewById(R.id.imgVerified).setVisibility(View.VISIBLE);
            header.findViewById(R.id.txtVerified).setVisibility(View.VISIBLE);
        } else {
            header.findViewById(R.id.imgVerified).setVisibility(View.GONE);
            header.findViewById(R.id.txtVerified).setVisibility(View.GONE);
        }

        // Comments for a remote user load only after the profile header is in place.
        loadLocalComments(userId);
    }

    private void openComment(int position) {
        // highlighted marks a click already reported, so a comment logs KClick at most once until
        // resetState.
        if (!comments.get(position).isHighlighted()) {
            try {
                Property[] properties = {
                        new Property("id", String.valueOf(comments.get(position).getArticleId())),
                        new Property("type", ""),
                        new Property("cid", String.valueOf(comments.get(position).getCatId())),
                        new Property("pid", ""),
                        new Property("label", new String[0]),
                        new Property("pos", position)
                };
                Map<String, String > mapKClick = new HashMap<>();
                String[] jsonArrayKClick = {Property.toObjectJson(properties)};
                mapKClick.put("item", Property.toArrayJson(jsonArrayKClick));
                mapKClick.put("type", "");
                mapKClick.put("loc", "history:3");
                mapKClick.put("pos", "");
                mapKClick.put("data", "[]");

                TrackerHub.logEvent2(activity, TrackerHub.AnalyticsEvent.KClick, 0, mapKClick);
                comments.get(position).setHighlighted(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, NotificationNewsDetailsActivity.class);
        intent.putExtra("msgtype", String.valueOf(1));
        intent.putExtra("id", String.valueOf(comments.get(position).getArticleId()));
        intent.putExtra("cat", 127);
        intent.putExtra("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL", getString(R.string.txt_label_history_komen).toUpperCase());
        intent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION", "history:3");
        // A reply opens at its parent thread. For example, parentId 42 sends "42", while parentId
        // 0 with commentId 7 sends "7".
        if (comments.get(position).getParentId() > 0) {
            intent.putExtra("comment_id", String.valueOf(comments.get(position).getParentId()));
        } else {
            intent.putExtra("comment_id", String.valueOf(comments.get(position).getCommentId()));
        }
        startActivity(intent);
    }

    private void showComments() {
        loadingView.hide();
        // The adapter is notified after the list was refilled in place.
        adapter.notifyDataSetChanged();

        if (comments.size() == 0) {
            emptyView.setText(activity.getString(R.string.txt_load_history_comments_empty));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);

            if (!historyTracked) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackImpressions("history:3");
                    }
                }, 100);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void showLoading() {
        // Existing comments stay on screen during a reload; the loading view appears only over an
        // empty list.
        if (comments.size() > 0) {
            loadingView.hide();
        } else {
            emptyView.setVisibility(View.GONE);
            loadingView.showLoading(getString(R.string.txt_load_data));
        }
    }

    private void showError() {
        // The view is skipped once the activity has gone, since the callback may come late.
        if (PopupHelper.isActivityAlive(activity)) {
            emptyView.setVisibility(View.GONE);

            Runnable retry = new Runnable() {
                @Override
                public void run() {
                    // Retries take the same local or remote path that onVisible chose.
                    if (userId == -1)
                        loadLocalComments(userId);
                    else
                        loadRemoteComments(userId);
                }
            };
            loadingView.showRetry(retry, getString(R.string.txt_load_click_to_refresh), getString(R.string.txt_load_data));
        }
    }

    // Sends one show event for the visible comments that were not reported yet
    private void trackImpressions(String location) {
        try {
            // Visible positions include the header view, so the header count is subtracted to
            // index into the comments, as item clicks do.
            int start = Math.max(0, listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
            int endAt = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
            ArrayList<String> rawItem = new ArrayList<>();

            // The end index is inclusive, so both the first and the last visible comment are
            // checked.
            for (int i = start; i <= endAt; i++) {
                Property[] properties = {
                        new Property("id", String.valueOf(adapter.getCommentAt(i).getArticleId())),
                        new Property("type", ""),
                        new Property("cid", String.valueOf(adapter.getCommentAt(i).getCatId())),
                        new Property("pid", ""),
                        new Property("label", "[]"),
                        new Property("pos", i)
                };

                // pinned marks a comment already reported, so each comment is sent at most once
                // until resetState.
                if (!adapter.getCommentAt(i).isPinned()) {
                    rawItem.add(Property.toObjectJson(properties));
                    adapter.getCommentAt(i).setPinned(true);
                }
            }

            if (rawItem.size() != 0) {
                String[] jsonArray = new String[rawItem.size()];
                Map<String, String> mapKShow = new HashMap<>();
                mapKShow.put("item", Property.toArrayJson(rawItem.toArray(jsonArray)));
                mapKShow.put("type", "");
                mapKShow.put("loc", location);
                mapKShow.put("pos", "");
                mapKShow.put("data", "[]");

                TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KShow, 0, mapKShow);
                rawItem.clear();

                // Set only after an event is actually sent, so onVisible keeps retrying until
                // something has been reported.
                historyTracked = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view and data references and cancels any request still in flight, so no
        // callback reaches a destroyed fragment.
        activity = null;
        emptyView = null;
        listView = null;
        comments = null;
        itemClickListener = null;
        loadingView = null;
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public void resetState() {
        // Clears every reported flag, so the next visit sends clicks and impressions again.
        historyTracked = false;
        for (ArticleComment comment : adapter.getComments()) {
            comment.setHighlighted(false);
            comment.setPinned(false);
        }
        super.resetState();
    }

    /**
     * Tracks impressions 100 ms after each scroll comes to rest, under the same history:3 location
     * as the other tracking calls.
     */
    private class CommentScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackImpressions("history:3");
                        }
                    }, 100);
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        }
    }
}
