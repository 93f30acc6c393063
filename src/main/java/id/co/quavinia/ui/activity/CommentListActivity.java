/*
 * Shows the comment list for one article, loaded page by page from the server in the chosen sort
 * order, with list ads placed among the comments. The sort action in the bottom panel toggles a
 * popup, and picking an option clears the list and reloads it from the first page. Each load goes
 * through loadCommentPage: it cancels any request still in flight, then requests a page through
 * newsContent. The result passes through onLoadFinished, which drops comments already shown and
 * places the response's ads. It ends in applyResults, which updates the paging counter, the panel
 * state and the adapter. A scroll listener asks for the next page when the user stops scrolling at
 * the bottom.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.appsee.Appsee;
import com.facebook.ads.NativeAd;

import id.co.quavinia.adapter.CommentAdapter;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.CommentStore;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.ui.component.FontManager;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class CommentListActivity extends CommentReplyListActivity implements View.OnClickListener
{
    /**
     * Current sort code sent with each page request; setSortType logs 12 as "By Like", 11 as "By
     * Newest" and 10 as "By Score", and 12 is the starting order.
     */
    private byte        sortType     = 12;
    /**
     * List position to scroll back to after a reload that replaces the adapter's items; only
     * applyResults reads it, and only when newLogin is true.
     */
    private int         scrollPosition;
    /**
     * The page request still in flight, or null; kept so a newer request or onDestroy can cancel
     * it before its callback runs.
     */
    private Call        pendingCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //=========adding listener for recyclerView======//
        CommentScrollListener scrollListener = new CommentScrollListener();
        // Drives paging: the listener calls loadComments(false) when scrolling stops at the end of
        // the list.
        commentList.addOnScrollListener(scrollListener);
        //=====set action bar title=====//
        setTitle(getString(R.string.action_load_comments).toUpperCase(Locale.getDefault()));
    }

    @Override
    protected void onScrollStart()
    {
        // Without article data there is nothing to request comments for, so the screen reports the
        // error and closes instead of going on.
        if(newsContent == null)
        {
            PopupHelper.showToast(this, getResources().getString(R.string.txt_load_err_comment_list));
            finish();
        }
        else super.onScrollStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppLogger.log("appsee", "screen: Comment List");
        Appsee.startScreen("Comment List");

        TrackerHub.sendScreenIfValid(this, "Comment List");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        TrackerHub.startAll(this,"Comment List");
    }

    @SuppressLint("InflateParams")
    @Override
    protected void setupContent()
    {
        // The sort action becomes the bottom panel; its clicks reach onClick, where
        // R.id.actionSort opens or closes the sort popup, and setSortType disables it until a load
        // finishes.
        bottomPanel = (LinearLayout) inflater.inflate(R.layout.action_sort, null);
        bottomPanel.setOnClickListener(this);
        addActionView(bottomPanel);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected View onScrollThresholdPassed()
    {
        View headerLayout = inflater.inflate(R.layout.part_comment_list_header, null);
        JTextView title = (JTextView) headerLayout.findViewById(R.id.txtArticleTitle);
        JTextView publisher = (JTextView) headerLayout.findViewById(R.id.txtPublisher);
        JTextView pubDate = (JTextView) headerLayout.findViewById(R.id.txtPubDate);

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        // The published value is multiplied by 1000 to turn seconds into the milliseconds Date
        // expects; for example 1,500,000,000 becomes 1,500,000,000,000 ms before formatting as
        // dd-MM-yyyy HH:mm.
        Date d = new Date(newsContent.getNewsAttribute().getPublished() * 1000L);
        String timeString = formatter.format(d);

        title.setText(newsContent.getNewsAttribute().getTitle());
        publisher.setText(newsContent.getNewsAttribute().getPublisher());
        // The " | " separator goes before the date only when the publisher text is non-empty, so
        // an empty publisher shows the bare date.
        pubDate.setText((newsContent.getNewsAttribute().getPublisher().equals("") ? "" : " | ") + timeString);

        return headerLayout;
    }

    @Override
    protected Intent onHalfRead()
    {
        // Builds, without starting it, the intent for the comment input screen; it carries the
        // article id, the target comment position (-1 if the incoming intent had none), its
        // location and this class name.
        Intent inputIntent = new Intent(this, CommentInputActivity.class);
        inputIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articleId", newsContent.getNewsAttribute().getId());

        inputIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articlePosition", getIntent().getIntExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentPos", -1));
        inputIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articleLocation", getIntent().getStringExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc"));

        inputIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.fromClassName", CommentListActivity.class.getName());
        inputIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return inputIntent;
    }

    @Override
    protected CommentAdapter onArticleEnd()
    {
        // The target comment location from the launching intent is handed to the adapter along
        // with the article.
        return new CommentAdapter(this, newsContent, this, getIntent().getStringExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc"));
    }

    @Override
    void loadComments(boolean newLogin)
    {
        // Every ordinary load starts with scroll position 0; only onReplyResult passes a different
        // position through loadCommentPage.
        loadCommentPage(newLogin, 0);
    }

    private void loadCommentPage(final boolean newLogin, final int scrollPosition)
    {
        // The base class load runs first; the fields set below belong only to this page request.
        super.loadComments(newLogin);
        this.scrollPosition = scrollPosition;
        if(pendingCall != null)
        {
            // Cancels the older request and clears the field before the new one is stored, so only
            // the newest request can reach onLoadFinished.
            pendingCall.cancel();
            pendingCall = null;
        }
        // Asks for a page of 10 comments in the current sort order; the callback hands the status
        // code and body to onLoadFinished as params[0] and params[1].
        pendingCall = newsContent.requestPage(this, 10, this.sortType, new BabeApiClient.ResultCallback()
        {
            @Override
            public void onResult(int code, String msg)
            {
                // The request is done, so the field is cleared first; a later load or onDestroy
                // then has nothing to cancel.
                pendingCall = null;
                onLoadFinished(newLogin, code, msg);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels a request still running when the screen is destroyed, so its callback does not
        // update views that are gone.
        if(pendingCall != null)
        {
            pendingCall.cancel();
            pendingCall = null;
        }
    }

    @Override
    void onLoadFinished(boolean newLogin, Object... params)
    {
        super.onLoadFinished(newLogin, params);

        // params must hold an Integer status code and then a String body, in the order the
        // requestPage callback passes them.
        int statusCode = (Integer) params[0];
        String content = (String) params[1];
        List<Comment> temp = new ArrayList<>();
        // Starts as a bad response, so if resolveStatus throws, the error path in applyResults
        // runs.
        ErrorCode err = ErrorCode.EErrBadResponse;

        try
        {
            // resolveStatus parses the body into newsContent, and the loop below reads the
            // comments it holds from there.
            err = resolveStatus(content, statusCode);
            // Keeps only comments whose id is not already in the shown list, comparing each new
            // comment with every shown one; a page that overlaps earlier pages adds only its new
            // ids.
            for(int i = 0; i < newsContent.getComments().size(); i++)
            {
                boolean flag = true;
                long id = ((Comment) newsContent.getComments().get(i)).getCommentId();

                for(int j = 0; j < comments.size(); j++)
                {
                    if(id == comments.get(j).getCommentId())
                    {
                        flag = false;
                        break;
                    }
                }

                if(flag) temp.add((Comment) newsContent.getComments().get(i));
            }

            //untuk ambil object Ads
            JSONObject rootObject = new JSONObject(content);
            // Any exception from here on, such as a body that is not JSON, is caught below, but
            // err and temp keep the values already set, so the comments are still shown without
            // ads.
            if(rootObject.has("ads"))
            {
                List<JAdsContent> jAdses = AdViewFactory.buildItemList(rootObject.getJSONArray("ads"), AdViewFactory.AdPlacement.KArticleComments);
                List<Integer>Positions = new ArrayList<>();
                if (jAdses != null)
                {
                    for (JAdsContent ads : jAdses)
                    {
                        boolean isOlBosku = false;
                        // An ad whose server position is at or past the number of new comments on
                        // this page is skipped; with 10 new comments, a position of 10 or more is
                        // dropped.
                        if(ads.getAdsAttribute().getPosition() >= temp.size())
                        {
                            isOlBosku = true;
                        }


                        // Moves the page-relative position into list terms by adding the shown
                        // comments and ads already placed; position 3 with 20 comments and 2 ads
                        // becomes 25, and the comments from this page are appended to the list
                        // only later, in applyResults.
                        ads.getAdsAttribute().setPosition(ads.getAdsAttribute().getPosition() + comments.size() + this.ads.size());
                        for (JAdsContent newTemp : this.ads)//untuk cek supaya ads ga ke add 2x pada position yg sama
                        {
                            // Rejects the ad if an already placed ad sits at the same position or
                            // right next to it, so no two ads are adjacent.
                            if(newTemp.getAdsAttribute().getPosition() == ads.getAdsAttribute().getPosition() || newTemp.getAdsAttribute().getPosition() == ads.getAdsAttribute().getPosition() - 1 || newTemp.getAdsAttribute().getPosition() == ads.getAdsAttribute().getPosition() + 1)
                            {
                                isOlBosku = true;
                                break;
                            }
                        }
                        for (int pos:Positions)//untuk cek supaya ads ga ke add 2x pada position yg sama
                        {
                            // Applies the same one-slot spacing to ads accepted earlier from this
                            // same response.
                            if(pos == ads.getAdsAttribute().getPosition() || pos == ads.getAdsAttribute().getPosition() - 1 || pos == ads.getAdsAttribute().getPosition() + 1)
                            {
                                isOlBosku = true;
                                break;
                            }
                        }

                        if(!isOlBosku)
                        {
                            // Records the accepted position so later ads in this batch are checked
                            // against it.
                            Positions.add(ads.getAdsAttribute().getPosition());
                            AdViewFactory.loadListAd(this, ads, "comment", ads.getAdsAttribute().getPosition(), new AdViewFactory.ListAdListener()
                            {
                                @Override
                                public void onLoaded(Object data)
                                {
                                    // Only these three native ad types are stored; any other
                                    // loaded object leaves the item without an ad.
                                    if (data instanceof NativeAd || data instanceof com.google.android.gms.ads.formats.NativeAppInstallAd || data instanceof com.google.android.gms.ads.formats.NativeContentAd)
                                    {
                                        ads.setAd(data);
                                        if (adapter != null)
                                        {
                                            // Redraws only the row at the ad's list position once
                                            // the ad content arrives.
                                            adapter.notifyItemChanged(ads.getAdsAttribute().getPosition());
                                        }
                                    }
                                }

                                @Override
                                public void onFailed()
                                {
                                    // A failed load leaves the item without an ad and redraws its
                                    // row.
                                    ads.setAd(null);
                                    if (adapter != null) adapter.notifyItemChanged(ads.getAdsAttribute().getPosition());
                                }
                            });
                            // The item goes into the shared ads list with no ad yet; the load
                            // listener above fills it in or leaves it empty.
                            ads.setAd(null);
                            this.ads.add(ads);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Runs whether or not an exception was caught, so the loader, panel and adapter are always
        // updated.
        applyResults(temp, err, newLogin);
    }

    private ErrorCode resolveStatus(String content, int statusCode)
    {
        // Only a 200 with a non-null body is parsed; any other status or a null body counts as a
        // bad response, and a parse error code is passed back unchanged.
        if(statusCode == 200)
        {
            if(content != null)
            {
                ErrorCode errCode = newsContent.parseComments(this, content);
                if(errCode == ErrorCode.EErrNone) return ErrorCode.EErrNone;
                else return errCode;
            }
            else return ErrorCode.EErrBadResponse;
        }
        else return ErrorCode.EErrBadResponse;
    }

    private void applyResults(List<Comment> temp, ErrorCode err, boolean newLogin)
    {
        // On success the new comments are appended and the page counter moves forward only while
        // it is below the page count the server reported; with 3 pages it stops at 3.
        if(err == ErrorCode.EErrNone)
        {
            AppLogger.log("CommentReplyListActivity", "comment size: " + newsContent.getComments().size());
            loadingHelper.hide();
            comments.addAll(temp);
            if(page < newsContent.getPages())
            {
                page++;
                AppLogger.log("CommentReplyListActivity", "mCurrentPage : " + page);
            }

            newsContent.setNextPage(page);

            // A successful load clears the stored flag that a comment reload is pending.
            if(prefs.isCommentReloadPending()) prefs.setCommentReloadPending(false);
        }
        else
        {
            // On failure the loader is hidden only when some comments are already shown; with an
            // empty list getLastActionIndex is called instead.
            if(comments == null || comments.size() == 0) getLastActionIndex();
            else loadingHelper.hide();
        }

        // Re-enables the sort panel that setSortType disabled, whether the load worked or not.
        if(bottomPanel != null) bottomPanel.setEnabled(true);

        //atur adapter
        if(newLogin)
        {
            adapter.updateItems(comments, ads);
            if(commentList.getLayoutManager().getChildCount() > 0) commentList.scrollToPosition(scrollPosition);
        }
        else adapter.addNewItems(comments, ads);
    }

    /**
     * Despite its name, this opens or closes the sort popup; the popup is rebuilt each time it is
     * not showing, so the current sort option is marked in bold every time it opens.
     */
    @SuppressLint("InflateParams")
    private void handleLoginResult()
    {
        //buka popup untuk melihat pilihan urutan komentar
        if(filterPopup == null || !filterPopup.isShowing())
        {
            View sortPanel = inflater.inflate(R.layout.popup_comment_sort, null);
            filterPopup = new PopupWindow(sortPanel, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // The popup gets a background drawable before it is shown.
            filterPopup.setBackgroundDrawable(new BitmapDrawable(getResources()));
            filterPopup.setOutsideTouchable(false);

            //muat view
            LinearLayout mostLikeLayout = (LinearLayout) sortPanel.findViewById(R.id.layoutMostLike);
            LinearLayout mostRepliedLayout = (LinearLayout) sortPanel.findViewById(R.id.layoutMostReplied);
            LinearLayout mostLatestLayout = (LinearLayout) sortPanel.findViewById(R.id.layoutMostLatest);
            JTextView txtMostLike = (JTextView) sortPanel.findViewById(R.id.txtSortLike);
            JTextView txtMostLatest = (JTextView) sortPanel.findViewById(R.id.txtSortLatest);
            JTextView txtMostReplied = (JTextView) sortPanel.findViewById(R.id.txtSortReply);

            //register listener
            mostLatestLayout.setOnClickListener(this);
            mostRepliedLayout.setOnClickListener(this);
            mostLikeLayout.setOnClickListener(this);

            //beri tanda opsi yang dipilih "yes"
            if(sortType == 12) txtMostLike.setFont(this, FontManager.getBoldFontName(this));
            else if(sortType == 11) txtMostLatest.setFont(this, FontManager.getBoldFontName(this));
            else if(sortType == 10) txtMostReplied.setFont(this, FontManager.getBoldFontName(this));
        }

        //buka/tutup popup
        if(!filterPopup.isShowing()) filterPopup.showAsDropDown(bottomPanel, 0, 0);
        else filterPopup.dismiss();
    }

    /**
     * Switching the order resets paging: it closes the popup, sets page to 1, clears comments and
     * ads, and reloads with newLogin true so the adapter's items are replaced, not added to.
     */
    private void setSortType(byte sortType)
    {
        // The comment store uploads and flushes before the list is cleared.
        CommentStore.getInstance(this).uploadStatuses();
        CommentStore.getInstance(this).flushComments();

        if(filterPopup != null && filterPopup.isShowing()) filterPopup.dismiss();
        this.sortType = sortType;

        // Disabled until applyResults runs, so the sort action cannot be used while this reload is
        // in flight.
        bottomPanel.setEnabled(false);
        page = 1;
        if(newsContent != null) newsContent.setNextPage(page);
        comments.clear();
        ads.clear();
        loadingHelper.hide();
        loadComments(true);

        // Logs the chosen order to both trackers with a label that matches the sort code.
        if(this.sortType == 11)
        {
            TrackerHub.logFlurryEventPairs("Comment Sort", new Pair<String, String>("", "By Newest"));
            TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaCommentAct, "Sort Comment", "By Newest");
        }
        else if(this.sortType == 10)
        {
            TrackerHub.logFlurryEventPairs("Comment Sort", new Pair<String, String>("", "By Score"));
            TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaCommentAct, "Sort Comment", "By Score");
        }
        else if(this.sortType == 12)
        {
            TrackerHub.logFlurryEventPairs("Comment Sort", new Pair<String, String>("", "By Like"));
            TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaCommentAct, "Sort Comment", "By Like");
        }
    }

    @Override
    protected void onReplyResult(Intent data)
    {
        super.onReplyResult(data);

        // Reloads only when the reply screen reports a new comment, and keeps the user's place by
        // passing the adapter position of the first child view.
        if(data != null && data.getBooleanExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.onNewComment", false))
        {
            //lakukan refresh jika ada balasan
            int firstVisiblePos = commentList.getLayoutManager().getPosition(commentList.getLayoutManager().getChildAt(0));
            loadCommentPage(true, firstVisiblePos);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The three sort options each log the same interaction event with the article's publisher,
        // category, tags and title, then switch to their own sort code.
        switch(v.getId())
        {
            case R.id.actionSort:
                handleLoginResult();
                break;

            case R.id.layoutMostLatest:
                TrackerHub.trackMoEngage(this, "Comment Interaction", new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"}, new String[]{newsContent.getNewsAttribute().getPublisher(), newsContent.getNewsAttribute().getCategoryName(), newsContent.getNewsAttribute().getTagsText(), newsContent.getNewsAttribute().getTitle(), "Sort"});
                setSortType((byte) 11);
                break;

            case R.id.layoutMostReplied:
                TrackerHub.trackMoEngage(this, "Comment Interaction", new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"}, new String[]{newsContent.getNewsAttribute().getPublisher(), newsContent.getNewsAttribute().getCategoryName(), newsContent.getNewsAttribute().getTagsText(), newsContent.getNewsAttribute().getTitle(), "Sort"});
                setSortType((byte) 10);
                break;

            case R.id.layoutMostLike:
                TrackerHub.trackMoEngage(this, "Comment Interaction", new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"}, new String[]{newsContent.getNewsAttribute().getPublisher(), newsContent.getNewsAttribute().getCategoryName(), newsContent.getNewsAttribute().getTagsText(), newsContent.getNewsAttribute().getTitle(), "Sort"});
                setSortType((byte) 12);
                break;

            case R.id.btnLogin:
            {
                // Opens dialog 3 and marks a "Login" screen for Appsee.
                this.openDialog(3);
                Appsee.startScreen("Login");
                AppLogger.log("appsee", "Login");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the next page when scrolling settles at the bottom of the staggered grid.
     */
    private class CommentScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
            if(PopupHelper.isActivityAlive(CommentListActivity.this) && newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                int pastVisibleItems;

                // The staggered grid reports a last visible position per span, and the largest one
                // is used; spans ending at 23 and 24 give 24.
                int[] spanArray = ((StaggeredGridLayoutManager) commentList.getLayoutManager()).findLastVisibleItemPositions(null);
                pastVisibleItems = 0;
                for(int i : spanArray) if(i > pastVisibleItems) pastVisibleItems = i;

                // Paging stops once 100 comments are loaded, needs at least one comment already
                // shown, and starts only when the last visible position reaches the final item;
                // with 25 items, 24 qualifies.
                if(comments != null)
                    if(comments.size() < 100)
                        if(pastVisibleItems >= adapter.getItemCount() - 1)
                            if(comments.size() > 0) loadComments(false);
            }
        }
    }
}
