/*
 * Lists notification history read from a local NotificationRepository, opens a detail screen when
 * an entry is tapped, and reports impression and click events through TrackerHub. Notifications
 * are read from the store when the fragment becomes visible with an empty adapter, or after a
 * failed login, and handed to the base list through appendItems. onItemsLoaded then syncs the
 * adapter and shows either the content or the empty text. Each ProfileNotification carries two
 * once-only markers: clicked for click events and pinned for impression events. Impressions are
 * reported 100 ms after items show, after the fragment becomes visible, and each time scrolling
 * stops; the impressionsSent flag gates only the first two.
 */
package id.co.quavinia.ui.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.AdsArticleAdapter;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.model.ProfileNotification;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.data.NotificationRepository;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.NotificationNewsDetailsActivity;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.util.PopupHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

public class NotificationsFragment extends ContentListFragment {

    /**
     * Created in onCreate and nulled in onDestroy; it is opened and closed around each read, so it
     * is never left open between loads.
     */
    private NotificationRepository store;

    /**
     * The arguments bundle is empty because the list needs no parameters; everything comes from
     * the local store.
     */
    public static NotificationsFragment newInstance() {
        NotificationsFragment instance = new NotificationsFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void onLoginFailed() {
        super.onLoginFailed();
        // The history is local, so it is still loaded when login fails.
        loadNotifications();
    }

    /**
     * Logs one KClick event the first time an entry is opened, then starts the detail screen with
     * request code 200. The news id is also used as the system notification id, so it must parse
     * as an int.
     */
    private void openNotification(ProfileNotification notification, int position) {
        if (!notification.isClicked()) {
            Property[] properties = {
                    new Property("id", notification.getNewsId()),
                    new Property("type", notification.getType()),
                    new Property("cid", ""),
                    new Property("pid", ""),
                    new Property("label", "[]"),
                    new Property("pos", position)
            };

            Map<String, String> mapKClick = new HashMap<>();
            String[] jsonArrayKClick = {Property.toObjectJson(properties)};
            // The item field is a JSON array holding one object; the outer pos stays empty because
            // the position travels inside that object.
            mapKClick.put("item", Property.toArrayJson(jsonArrayKClick));
            mapKClick.put("type", "");
            mapKClick.put("loc", getScreenLocation());
            mapKClick.put("pos", "");
            mapKClick.put("data", "[]");

            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0, mapKClick);
            // The flag is set only after logging, so tapping the same entry again opens it without
            // sending a second click event.
            notification.setClicked(true);
        }

        Intent intent = new Intent(getActivity(), NotificationNewsDetailsActivity.class);
        intent.putExtra("id", notification.getNewsId());
        intent.putExtra("msgtype", "" + notification.getType());
        intent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        intent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", position);
        startActivityForResult(intent, 200);
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.parseInt(notification.getNewsId()));
    }

    /**
     * Takes the same steps as openNotification and is used for type 6 entries.
     */
    private void openNotificationForResult(ProfileNotification notification, int position) {
        if (!notification.isClicked()) {
            Property[] properties = {
                    new Property("id", notification.getNewsId()),
                    new Property("type", notification.getType()),
                    new Property("cid", ""),
                    new Property("pid", ""),
                    new Property("label", "[]"),
                    new Property("pos", position)
            };

            Map<String, String> mapKClick = new HashMap<>();
            String[] jsonArrayKClick = {Property.toObjectJson(properties)};
            mapKClick.put("item", Property.toArrayJson(jsonArrayKClick));
            mapKClick.put("type", "");
            mapKClick.put("loc", getScreenLocation());
            mapKClick.put("pos", "");
            mapKClick.put("data", "[]");

            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0, mapKClick);
            notification.setClicked(true);
        }

        Intent intent = new Intent(getActivity(), NotificationNewsDetailsActivity.class);
        intent.putExtra("id", notification.getNewsId());
        intent.putExtra("msgtype", "" + notification.getType());
        intent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        intent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", position);
        startActivityForResult(intent, 200);
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.parseInt(notification.getNewsId()));
    }

    /**
     * Unlike the other openers, this adds comment_id, sends pos as a string, and uses
     * startActivity, so no result comes back under request code 200.
     */
    private void openCommentNotification(ProfileNotification notification, int position) {
        if (!notification.isClicked()) {
            Property[] properties = {
                    new Property("id", notification.getNewsId()),
                    new Property("type", notification.getType()),
                    new Property("cid", ""),
                    new Property("pid", ""),
                    new Property("label", "[]"),
                    new Property("pos", String.valueOf(position))
            };

            Map<String, String> mapKClick = new HashMap<>();
            String[] jsonArrayKClick = {Property.toObjectJson(properties)};
            mapKClick.put("item", Property.toArrayJson(jsonArrayKClick));
            mapKClick.put("type", "");
            mapKClick.put("loc", getScreenLocation());
            mapKClick.put("pos", "");
            mapKClick.put("data", "[]");

            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0, mapKClick);
            notification.setClicked(true);
        }

        Intent intent = new Intent(getActivity(), NotificationNewsDetailsActivity.class);
        intent.putExtra("id", notification.getNewsId());
        intent.putExtra("msgtype", "" + notification.getType());
        intent.putExtra("comment_id", notification.getCommentId());
        intent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        intent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", position);
        startActivity(intent);
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.parseInt(notification.getNewsId()));
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The repository is built from the hosting activity once per fragment instance.
        store = new NotificationRepository(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = super.onCreateView(inflater, container, savedState);
        recyclerView.addOnScrollListener(new NotificationScrollListener());
        // Pull-to-refresh is disabled because the data is local; onRefreshRequested only clears
        // the spinner.
        refreshLayout.setEnabled(false);
        return view;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // An empty adapter means nothing has been read yet. Otherwise the items are already
        // present and only the impressions are still owed.
        if (adapter.getItems().size() == 0) {
            loadNotifications();
        } else {
            if (!impressionsSent) {
                // Tracking is posted 100 ms later rather than run now, so it reads the visible
                // rows after this call returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackImpressions(getScreenLocation());
                    }
                }, 100);
            }
        }
    }

    private void loadNotifications() {
        List<JContentItem> items = new ArrayList<>();
        // The store is opened just for this read and closed before the items reach the list.
        store.open();
        items.addAll(store.getNotifications());
        store.close();
        appendItems(items);
    }

    @Override
    void showEmpty() {
        // Without an attached activity getResources would throw, so nothing is shown.
        if (getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            // The whole history is read at once, so there is no further page to load.
            adapter.stopLoadMore();
            refreshLayout.setRefreshing(false);
            loadMoreView.hide();

            emptyText.setText(getResources().getString(R.string.txt_load_history_notification_empty));
        }
    }

    @Override
    protected void onItemsLoaded(List<JContentItem> items, Object... extras) {
        super.onItemsLoaded(items, extras);

        if (!PopupHelper.isActivityAlive(getActivity())) {
            return;
        }

        // The adapter is reset to the loaded list only when the counts differ. For example, 5
        // loaded items against 0 adapter rows triggers applyItems at offset 0.
        if (adapter.getItemCount() != items.size()) {
            adapter.applyItems(items, 0);
        }

        if (adapter.getItems().size() == 0) {
            showEmpty();
        } else {
            showContent();
            if (!impressionsSent) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackImpressions(getScreenLocation());
                    }
                }, 100);
            }
        }
    }

    @Override
    protected String getScreenLocation() {
        // This location string tags every tracking event and is passed to the detail screen and
        // the adapter.
        return "history:1";
    }

    @Override
    protected void onRefreshRequested() {
        // Refresh is disabled, so this only makes sure no spinner stays visible.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onItemClick(int position) {
        ProfileNotification notification = (ProfileNotification) adapter.getItem(position);
        // Type 0 opens the comment thread, types 1 and 4 open the article, type 6 opens it for a
        // result, and any other type does nothing.
        if (notification.getType() == 0) {
            openCommentNotification(notification, position);
        } else if (notification.getType() == 1) {
            openNotification(notification, position);
        } else if (notification.getType() == 4) {
            openNotification(notification, position);
        } else if (notification.getType() == 6) {
            openNotificationForResult(notification, position);
        }
    }

    // Sends one show event for the visible notifications that were not reported yet
    @Override
    protected void trackImpressions(String label) {
        if (!PopupHelper.isActivityAlive(getActivity())) {
            return;
        }

        ArrayList<String> rawItem = new ArrayList<>();
        // Only the rows the layout manager has attached are looped, and getPosition maps each one
        // to its adapter index.
        for (int i = 0; i < recyclerView.getLayoutManager().getChildCount(); i++) {
            View view = recyclerView.getLayoutManager().getChildAt(i);
            int currentPosition = recyclerView.getLayoutManager().getPosition(view);

            if (adapter.getItemCount() == 0) {
                return;
            }

            ProfileNotification notification = (ProfileNotification) adapter.getItem(currentPosition);
            Property[] properties = {
                    new Property("id", notification.getNewsId()),
                    new Property("type", notification.getType() + ""),
                    new Property("cid", ""),
                    new Property("pid", ""),
                    new Property("label", "[]"),
                    new Property("pos", String.valueOf(currentPosition))
            };

            // pinned marks an entry already reported, so each entry is sent at most once until the
            // flag is cleared.
            if (!adapter.getItem(currentPosition).isPinned()) {
                rawItem.add(Property.toObjectJson(properties));
                adapter.getItem(currentPosition).setPinned(true);
            }
        }

        // For example, with three rows visible and one already pinned, one KShow event is sent
        // whose item array holds two objects.
        if (rawItem.size() != 0) {
            String[] jsonArray = new String[rawItem.size()];
            Map<String, String> mapKShow = new HashMap<>();
            mapKShow.put("item", Property.toArrayJson(rawItem.toArray(jsonArray)));
            mapKShow.put("type", "");
            mapKShow.put("loc", label);
            mapKShow.put("pos", "");
            mapKShow.put("data", "[]");

            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KShow, 0, mapKShow);
            rawItem.clear();
            // Set only when something was actually sent, so a pass with nothing new leaves later
            // visibility checks free to try again.
            impressionsSent = true;
        }
    }

    @Override
    protected ArticleListAdapter createAdapter() {
        // The adapter starts with an empty list that loadNotifications fills later.
        return new AdsArticleAdapter((BaseThemeActivity) getActivity(), new ArrayList<JContentItem>(), AppUtils.isTablet(), false, true, false, getScreenLocation());
    }

    @Override
    protected void onRetry() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the repository reference once the fragment is destroyed.
        store = null;
    }

    /**
     * Tracks impressions 100 ms after each scroll comes to rest. This is not gated by
     * impressionsSent; the pinned flags keep repeats out.
     */
    private class NotificationScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackImpressions(getScreenLocation());
                        }
                    }, 100);
                    break;
            }
        }
    }
}
