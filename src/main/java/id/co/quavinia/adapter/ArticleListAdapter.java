/*
 * Turns a list of content items (news, videos, tweets, ads, billboards, notifications and refresh
 * rows) into RecyclerView rows. getItemViewType maps each item's content type, display type,
 * images, grid flag and picture preferences to a numeric row type. onCreateViewHolder inflates the
 * layout and holder for that number, and onBindViewHolder recomputes the same number to cast the
 * item and bind it. New data arrives through applyItems, which replaces, prepends or appends;
 * prepend and append cap the list at maxItems, and each path marks read and saved items
 * afterwards. While loadMoreState is 1, getItemCount counts one extra footer row after the last
 * item.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import id.co.quavinia.news.holder.AdHolder;
import id.co.quavinia.news.holder.BaseHolder;
import id.co.quavinia.news.holder.BillboardHolder;
import id.co.quavinia.news.holder.BillboardImageHolder;
import id.co.quavinia.news.holder.BillboardSquareHolder;
import id.co.quavinia.news.holder.BillboardTransparentHolder;
import id.co.quavinia.news.holder.DirectAdHolder;
import id.co.quavinia.news.holder.FeedItemViewHolder;
import id.co.quavinia.news.holder.NewsGalleryHolder;
import id.co.quavinia.news.holder.NewsHolder;
import id.co.quavinia.news.holder.NewsImageHolder;
import id.co.quavinia.news.holder.NotificationHolder;
import id.co.quavinia.news.holder.PreviewNewsHolder;
import id.co.quavinia.news.holder.TwitterNewsHolder;
import id.co.quavinia.news.holder.WideImageViewHolder;
import id.co.quavinia.core.model.ProfileNotification;
import id.co.quavinia.core.model.attribute.JBillboardAttribute;
import id.co.quavinia.core.model.attribute.JNewsAttribute;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.util.YoutubePlayerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

@SuppressLint("SimpleDateFormat")
public class ArticleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Chooses grid layouts and hides several list-only row types; see getItemViewType.
     */
    final boolean grid;
    final BaseThemeActivity activity;
    /**
     * The live list behind every position; replaceItems and a trimming prependItems swap in a new
     * list object, so references taken earlier through getItems can go stale.
     */
    protected List<JContentItem> items;
    /**
     * Row type of the footer shown while more items load.
     */
    private final int typeLoadMore = 0;
    private final int typeSpacer = 1;

    private String location = "";
    /**
     * 1 while a load-more footer is shown, 0 otherwise; startLoadMore and stopLoadMore are the
     * only writers.
     */
    private int loadMoreState;
    private final boolean loadMoreEnabled;
    private View.OnClickListener itemClickListener;

    private final boolean showDate;
    private final boolean showSource;
    private final boolean showCounter;

    private final YoutubePlayerController videoManager;

    /**
     * Cap used by prependItems, appendItems and isFull; replaceItems does not apply it.
     */
    private int maxItems = (int) 200;


    public ArticleListAdapter(BaseThemeActivity activity, List<JContentItem> items, boolean grid, boolean showSource, boolean showDate, boolean showCounter, String location) {
        super();

        this.activity = activity;
        // The caller's list is copied, so later inserts and removals here do not change it.
        this.items = new ArrayList<>(items);

        this.grid = grid;
        this.showDate = showDate;
        this.showSource = showSource;
        this.showCounter = showCounter;
        this.location = location;
        this.loadMoreEnabled = true;

        // Both player callbacks redraw the whole list so that rows holding the player are bound
        // again after a crash or release.
        this.videoManager = new YoutubePlayerController(activity, new YoutubePlayerController.PlayerCallback() {

            @Override
            public void onPlayerCrash() {
                AppLogger.log("ArticleStaggeredAdAdapter", "youtube crash");
                notifyDataSetChanged();
            }

            @Override
            public void onPlayerReleased() {
                AppLogger.log("ArticleStaggeredAdAdapter", "youtube video hidden");
                notifyDataSetChanged();
            }


        });
    }


    /**
     * The argument order differs from the main constructor: there is no showSource here, and false
     * is passed for it.
     */
    public ArticleListAdapter(BaseThemeActivity activity, List<JContentItem> items, boolean grid, boolean showDate, boolean showCounter, String loc) {
        this(activity, items, grid, false, showDate, showCounter, loc);
    }

    public void setOnItemClickListener(View.OnClickListener clickListener) {
        // Listeners are attached in onCreateViewHolder, so this must be called before rows are
        // created; rows that already exist keep the old listener.
        itemClickListener = clickListener;
    }

    public YoutubePlayerController getVideoManager() {
        return videoManager;
    }

    @Override
    public int getItemViewType(int position) {
        // 20 is the grid news card and is the result whenever no branch below sets a type.
        int itemType = 20;
        // While loading, the position just past the last item is the footer, so it must be checked
        // before getItem, which would be out of range there.
        if (this.loadMoreState == 1 && position == items.size()) {
            itemType = this.typeLoadMore;
        } else {
            JContentItem contentItem = getItem(position);
            int type = contentItem.getContentType();
            int displayType = contentItem.getDisplayType();

            if (type == 4) {
                // Ads: display type 1 always gets the big direct ad (33); otherwise grid uses the
                // tablet direct ad (32) and list uses the plain ad holder (31).
                itemType = ((JAdsContent) contentItem).getDisplayType() == 1 ? 33 : this.grid ? 32 : 31;
            } else if (type == 0) {
                JNewsAttribute news = (JNewsAttribute) contentItem.getAttribute();
                // Picture-based types are used only when the view-type preference is not 2 and
                // pictures are enabled; otherwise news falls to the branch below.
                if (Managers.getPrefManager().getViewType() != 2
                        && Managers.getPrefManager().shouldShowPic()) {
                    if (displayType == 3) {
                        // Exactly three images select the gallery row; two or four fall through to
                        // the single-image checks.
                        if (news.getImageList() != null && news.getImageList().length == 3) {
                            // multiple image
                            itemType = 14;
                        } else {
                            // A wide image wins over a normal one; the literal string "null"
                            // counts as no image, like an empty one.
                            if (!TextUtils.isEmpty(news.getImageWide()) && !news.getImageWide().equals("null")) {
                                itemType = 12; // wide image

                            } else {
                                if (!TextUtils.isEmpty(news.getImage()) && !news.getImage().equals("null")) {
                                    // In grid mode, news with only a normal image, or with no
                                    // image, keeps the default 20. Example: display type 3, two
                                    // images, no wide image, one normal image in grid mode gives
                                    // 20; in list mode it gives 11.
                                    if (!this.grid) {
                                        itemType = 11;
                                    }

                                } else if (!this.grid) {
                                    itemType = 10;
                                }
                            }
                        }
                    } else if (displayType == 2) {
                        // Display type 2 follows the same order as type 3 but without the
                        // three-image gallery check.
                        if (!TextUtils.isEmpty(news.getImageWide()) && !news.getImageWide().equals("null")) {
                            itemType = 12;
                        } else {
                            if (!TextUtils.isEmpty(news.getImage()) && !news.getImage().equals("null")) {
                                if (!this.grid) {
                                    itemType = 11;
                                }

                            } else if (!this.grid) {
                                itemType = 10;
                            }
                        }
                    } else if (displayType == 1) {
                        // Display type 1 never uses the wide image, even when one is present.
                        if (!TextUtils.isEmpty(news.getImage()) && !news.getImage().equals("null")) {
                            if (!this.grid) {
                                itemType = 11;
                            }

                        } else if (!this.grid) {
                            itemType = 10;
                        }
                    } else {
                        if (!this.grid) {
                            itemType = 10;
                        }
                    }
                } else {
                    // With pictures off, or view type 2, every news item is a text row in list
                    // mode or the grid card.
                    itemType = this.grid ? 20 : 10;
                }
            } else if (type == -4) {
                itemType = 40;
            } else if (type == 1) {
                // Video items with display type 0 or 1 become a player row when a YouTube id can
                // be taken from the source URL; other display types get an empty placeholder view
                // (1).
                if (displayType == 0
                        || displayType == 1) {
                     JNewsAttribute news = (JNewsAttribute) contentItem.getAttribute();
                    String videoId = AppUtils.extractYoutubeId(news.getSourceUrl());
                    if (videoId != null) {
                           itemType = 13;
                    } else if (!TextUtils.isEmpty(news.getImage()) && !news.getImage().equals("null")) {
                        if (!this.grid) {
                            itemType = 11;
                        }
                    } else {
                        if (!this.grid) {
                            itemType = 10;
                        }
                    }
                } else {
                    itemType = 1;
                }

             } else if (type == 2) {
                // Tweets use the staggered tweet layout in grid mode (21) and the list tweet
                // layout otherwise (19).
                itemType = this.grid ? 21 : 19;
            } else if (type == 5) {
                JBillboardAttribute billboard = (JBillboardAttribute) contentItem.getAttribute();

                // Billboards with an image: display type 1 uses the large image row (100); other
                // display types use 103 in grid mode and 101 in list mode. Billboards without an
                // image, or with pictures off, use 102.
                if (Managers.getPrefManager().getViewType() != 2
                        && Managers.getPrefManager().shouldShowPic()) {
                    if (displayType == 1) {
                        if (!TextUtils.isEmpty(billboard.getImage()) && !billboard.getImage().equals("null")) {
                            itemType = 100;
                        } else {
                            itemType = 102;
                        }
                    } else {
                        if (!TextUtils.isEmpty(billboard.getImage()) && !billboard.getImage().equals("null")) {
                            if (this.grid) {
                                itemType = 103;
                            } else {
                                itemType = 101;
                            }
                        } else {
                            itemType = 102;
                        }
                    }
                } else {
                    itemType = 102;
                }
            } else if (type == -1) {
                itemType = 200;
            } else {
                // Unknown content types get an empty View so the list still has a row for them.
                itemType = 1;
            }
        }
        return itemType;
    }

    @SuppressLint("InflateParams")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Stays null for any type without a case; AnnouncementArticleAdapter depends on this and
        // replaces the result for its own type.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case typeLoadMore:
                // Rows are inflated with a null parent, so layout parameters from the parent are
                // not applied.
                view = inflater.inflate(R.layout.footer_load_more, null);
                view.setOnClickListener(null);
                viewHolder = new BaseHolder(view);
                break;
            case 1:
                // Placeholder row: a bare View with no layout and no click listener.
                view = new View(this.activity);
                viewHolder = new BaseHolder(view);
                break;
            case 10:
                view = inflater.inflate(R.layout.list_article_item_no_image, null);
                view.setOnClickListener(itemClickListener);
                viewHolder = new NewsHolder(view);
                break;
            case 11:
                view = inflater.inflate(R.layout.list_article_item_image, null);
                try {
                    ((ImageView) view.findViewById(R.id.imgNewsPic)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_system_img_empty));
                } catch (OutOfMemoryError | Exception e) {
                    // ignore: placeholder could not be loaded
                }
                view.setOnClickListener(itemClickListener);
                viewHolder = new NewsImageHolder(view);
                break;
            case 12:
                view = inflater.inflate(R.layout.list_article_item_wide_image, null);
                view.setOnClickListener(itemClickListener);
                viewHolder = new WideImageViewHolder(view);
                break;
            case 13:
                view = inflater.inflate(R.layout.list_article_item_video, null);
                try {
                    ((ImageView) view.findViewById(R.id.imgPlayIcon)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_play_video));
                } catch (OutOfMemoryError | Exception e) {
                    // ignore: placeholder could not be loaded
                }
                view.setOnClickListener(itemClickListener);
                viewHolder = new FeedItemViewHolder(view);
                break;
            case 14:
                view = inflater.inflate(R.layout.list_article_item_multiple_image, null);
                view.setOnClickListener(itemClickListener);
                viewHolder = new NewsGalleryHolder(view);
                break;
            case 19:
                view = inflater.inflate(R.layout.list_article_item_twitter, null);
                view.setOnClickListener(itemClickListener);
                viewHolder = new TwitterNewsHolder(view);
                break;
            case 20:
                view = inflater.inflate(R.layout.grid_article_item_staggered, null);
                view.setOnClickListener(itemClickListener);
                viewHolder = new PreviewNewsHolder(view);
                break;
            case 21:
                view = inflater.inflate(R.layout.grid_article_item_staggered_twitter, null);
                view.setOnClickListener(itemClickListener);
                viewHolder = new TwitterNewsHolder(view);
                break;
            // The three ad types get no row click listener; 32 and 33 share a layout and holder
            // and differ only in the ad layout passed when binding.
            case 31:
                view = inflater.inflate(R.layout.list_article_ads, null);
                viewHolder = new AdHolder(view);
                break;
            case 32:
                view = inflater.inflate(R.layout.list_article_ads_big, null);
                viewHolder = new DirectAdHolder(view);
                break;
            case 33:
                view = inflater.inflate(R.layout.list_article_ads_big, null);
                viewHolder = new DirectAdHolder(view);
                break;
            case 40:
                // Notifications reuse the news image layout with their own holder.
                view = inflater.inflate(R.layout.list_article_item_image, null);
                try {
                    ((ImageView) view.findViewById(R.id.imgNewsPic)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_system_img_empty));
                } catch (OutOfMemoryError | Exception e) {
                    // ignore: placeholder could not be loaded
                }
                view.setOnClickListener(itemClickListener);
                viewHolder = new NotificationHolder(view);
                break;
            case 100:
                view = inflater.inflate(R.layout.list_action_item_large_image, null);
                try {
                    ((ImageView) view.findViewById(R.id.imgBackground)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_babe_default));
                } catch (OutOfMemoryError | Exception e) {
                    // ignore: placeholder could not be loaded
                }
                view.setOnClickListener(itemClickListener);
                viewHolder = new BillboardSquareHolder(view);
                break;
            case 101:
                view = inflater.inflate(R.layout.list_action_item_image, null);
                try {
                    ((ImageView) view.findViewById(R.id.imgBackground)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_babe_default));
                } catch (OutOfMemoryError e) {
                    // ignore: placeholder could not be loaded
                }
                view.setOnClickListener(itemClickListener);
                viewHolder = new BillboardImageHolder(view);
                break;
            case 102:
                view = inflater.inflate(R.layout.list_action_item_image, null);
                try {
                    ((ImageView) view.findViewById(R.id.imgBackground)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_babe_default));
                } catch (OutOfMemoryError e) {
                    // ignore: placeholder could not be loaded
                }
                view.setOnClickListener(itemClickListener);
                viewHolder = new BillboardHolder(view);
                break;
            case 103:
                view = inflater.inflate(R.layout.grid_action_item_staggered, null);
                view.setOnClickListener(itemClickListener);
                viewHolder = new BillboardTransparentHolder(view);
                break;
            case 200:
                // The refresh row uses BillboardHolder but has no branch in onBindViewHolder, so
                // it shows as inflated.
                view = inflater.inflate(R.layout.list_refresh_item, null);
                view.setOnClickListener(itemClickListener);
                viewHolder = new BillboardHolder(view);
                break;
            }

        return viewHolder;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // When a video row scrolls off screen, the shared player is paused if its layout id
        // matches this row's video frame id.
        if (holder instanceof FeedItemViewHolder) {
            FeedItemViewHolder feedHolder = ((FeedItemViewHolder) holder);
            if (videoManager != null && videoManager.getLayout() != null && feedHolder.videoFrame != null) {
                if (videoManager.getLayout().getId() == feedHolder.videoFrame.getId()) {
                    videoManager.pausePlayer();
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The type is recomputed from the current item, so it must match the type the holder was
        // created for; the casts below depend on that.
        int itemType = getItemViewType(position);

        if (itemType == typeLoadMore) {
            // The footer binder does nothing, so the footer shows its inflated layout as is.
            this.bindFooter(viewHolder);

        } else if (itemType == 10) {
            ((NewsHolder) viewHolder).bind((JNewsContent) getItem(position), this.showDate, showSource, this.showCounter);
        } else if (itemType == 11) {
            ((NewsImageHolder) viewHolder).bind((JNewsContent) getItem(position), this.showDate, showSource, this.showCounter);
        } else if (itemType == 12) {
            ((WideImageViewHolder) viewHolder).bind((JNewsContent) getItem(position), this.showDate, showSource, this.showCounter);
        } else if (itemType == 14) {
            ((NewsGalleryHolder) viewHolder).bind((JNewsContent) getItem(position), this.showDate, showSource, this.showCounter);
        } else if (itemType == 20) {
            ((PreviewNewsHolder) viewHolder).bind((JNewsContent) getItem(position), showDate, showSource, showCounter);
        } else if (itemType == 13) {
            ((FeedItemViewHolder) viewHolder).bind((JNewsContent) getItem(position), showDate, showSource, showCounter, position, location, videoManager, new View.OnClickListener() {
                @Override
                public void onClick(final View tag) {
                    // The save button on a video row opens a login dialog with two login choices,
                    // 1 and 2, both tagged "Favorite", plus a cancel button. Each button finds its
                    // Dialog in the clicked view's tag and dismisses it before acting.
                    PopupHelper.showLoginDialog(activity,
                            activity.getResources().getString(R.string.babe_dialog_title_save_favorite_article),
                            activity.getResources().getString(R.string.babe_dialog_login_to_save_categories),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((Dialog) v.getTag()).dismiss();
                                    activity.startLogin(1, true, "Favorite");
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((Dialog) v.getTag()).dismiss();
                                    activity.startLogin(2, true, "Favorite");
                                }
                            },
                            null, "",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((Dialog) v.getTag()).dismiss();
                                }
                            }, activity.getResources().getString(R.string.action_cancel).toUpperCase());
                }
            });

        } else if (itemType == 40) {
            ((NotificationHolder) viewHolder).bind((ProfileNotification) items.get(position));

        } else if (itemType == 19) {
            ((TwitterNewsHolder) viewHolder).bind((JNewsContent) getItem(position), this.showDate);
        } else if (itemType == 21) {
            ((TwitterNewsHolder) viewHolder).bind((JNewsContent) getItem(position), this.showDate);
        } else if (itemType == 31) {
            ((AdHolder) viewHolder).bind((JAdsContent) getItem(position), R.layout.ads_list_article);
        } else if (itemType == 32) {
            ((DirectAdHolder) viewHolder).bind((JAdsContent) getItem(position), R.layout.ads_list_article_tablet);
        } else if (itemType == 33) {
            ((DirectAdHolder) viewHolder).bind((JAdsContent) getItem(position), R.layout.ads_list_article_big);
        } else if (itemType == 100) {
            // Billboards whose action is 0 lose the row listener and are bound as disabled; the
            // listener is set again on every bind because a recycled holder may carry the state of
            // an earlier billboard.
            JBillboardContent billboardItem = (JBillboardContent) getItem(position);
            boolean disabled = billboardItem.getBillboardAttribute().getAction() == 0;
            viewHolder.itemView.setOnClickListener(disabled ? null : itemClickListener);
            ((BillboardSquareHolder) viewHolder).bind(billboardItem, !disabled);
        } else if (itemType == 101) {
            JBillboardContent billboardItem = (JBillboardContent) getItem(position);
            boolean disabled = billboardItem.getBillboardAttribute().getAction() == 0;
            viewHolder.itemView.setOnClickListener(disabled ? null : itemClickListener);
            ((BillboardImageHolder) viewHolder).bind(billboardItem, !disabled);
        }
        else if (itemType == 103) {
            JBillboardContent billboardItem = (JBillboardContent) getItem(position);
            boolean disabled = billboardItem.getBillboardAttribute().getAction() == 0;
            viewHolder.itemView.setOnClickListener(disabled ? null : itemClickListener);
            ((BillboardTransparentHolder) viewHolder).bind(billboardItem, !disabled);
        }
        else if (itemType == 102) {
            JBillboardContent billboardItem = (JBillboardContent) getItem(position);
            boolean disabled = billboardItem.getBillboardAttribute().getAction() == 0;
            viewHolder.itemView.setOnClickListener(disabled ? null : itemClickListener);
            ((BillboardHolder) viewHolder).bind(billboardItem, !disabled);
        }

    }

    /**
     * Affects only later prepends, appends and isFull checks; items already over the new cap stay
     * until the next prepend trims them.
     */
    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    private void bindFooter(RecyclerView.ViewHolder viewHolder) {

    }

    @Override
    public int getItemCount() {
        int count = this.items.size();
        // While loading, one footer row is added: 20 items give a count of 21, with the footer at
        // position 20.
        int addition = this.loadMoreState == 1 ? this.loadMoreState : 0;
        count += addition;

        return count;
    }

    public JContentItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Position among news items only, found by scanning a freshly built news list: for items [ad,
     * newsA, newsB], position 2 gives 1; a non-news item gives -1.
     */
    public int getNewsIndex(int position) {
        return this.getNewsItems().indexOf(this.items.get(position));

    }

    /**
     * Returns the live list, not a copy.
     */
    public List<JContentItem> getItems() {
        return items;
    }

    /**
     * Builds a new list on each call, holding only JNewsContent items in list order.
     */
    public ArrayList<JNewsContent> getNewsItems() {
        ArrayList<JNewsContent> newsItems = new ArrayList<JNewsContent>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof JNewsContent) {
                newsItems.add((JNewsContent) items.get(i));
            }

        }
        return newsItems;
    }

    public void startLoadMore() {
        // Ignored while the footer is already shown, so repeated scroll triggers insert only one
        // footer.
        if (!isLoadingMore() && this.loadMoreEnabled) {
            // The state is set before the insert notification so that getItemCount already
            // includes the footer row.
            this.loadMoreState = 1;
            notifyItemInserted(this.items.size());

            // The analytics event carries only the location; the other fields are sent empty.
            Map<String, String> params = new HashMap<>();
            params.put("item", "[]");
            params.put("type", "");
            params.put("loc", location);
            params.put("pos", "");
            params.put("data", "[]");

            TrackerHub.logEvent2(activity, TrackerHub.AnalyticsEvent.KLoadMore, 0.0, params);
        }
    }

    public void stopLoadMore() {
        if (this.loadMoreState != 0) {
            this.loadMoreState = 0;
            // The footer's position equals items.size(), since it follows the last item.
            notifyItemRemoved(this.items.size());
        }
    }

    private boolean isAllAds(List<JContentItem> items) {
        boolean flag = false;
        int counter = 0;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            JContentItem item = (JContentItem) it.next();
            if (item.getContentType() == 4) {
                counter++;
            }
        }
        // True when every item is an ad; an empty list also gives true (0 == 0), so applyItems
        // drops empty batches as well.
        if (counter == items.size()) {
            flag = true;
        }
        return flag;
    }

    public void applyItems(List<JContentItem> items, int type) {
        // Batches made only of ads are dropped. Type 0 replaces, 1 prepends and 2 appends; any
        // other type does nothing.
        if (!isAllAds(items)) {
            switch (type) {
                case 0:
                    replaceItems(items);
                    break;
                case 1:
                    prependItems(items);
                    break;
                case 2:
                    appendItems(items);
                    break;
            }
        }
    }

    private void replaceItems(List<JContentItem> items) {
        // A copy of the batch becomes the list, with no maxItems cap.
        this.items = new ArrayList<>(items);
        cacheItems();
        notifyDataSetChanged();
    }

    void prependItems(List<JContentItem> items) {
        // New items go in front, so when trimming is needed the oldest items at the end are
        // dropped. Example: with maxItems 200, 190 items plus a batch of 20 gives 210, and the
        // last 10 old items are removed.
        this.items.addAll(0, items);
        // The count includes the footer row while loading, so the cap can trim one item early.
        // After trimming, items is a new list holding only the first maxItems items.
        if (getItemCount() > maxItems) {
            this.items = new ArrayList<>(this.items.subList(0, maxItems));
        }
        cacheItems();
        notifyDataSetChanged();
    }

    private void appendItems(List<JContentItem> items) {
        for (JContentItem item : items) {
            // Appending stops once the list reaches maxItems: 198 items plus a batch of 5 adds 2
            // and drops the rest.
            if (this.items.size() >= maxItems) {
                break;
            }
            this.items.add(item);
            // Each insert is announced at its own position, so existing rows are not redrawn.
            notifyItemInserted(this.items.size() - 1);
        }

        cacheItems();
    }

    /**
     * Marks the current list's read and saved items (and their list positions) after every
     * replace, prepend or append, but not on clear.
     */
    private void cacheItems() {
        // getItems hands back the adapter's own list, so the settings manager gets the live items,
        // not a copy.
        List<JContentItem> copy = getItems();
        Managers.getSettingsManager().markReadItems(copy);
        Managers.getSettingsManager().markSavedItems(copy);
    }

    public boolean isFull() {
        // Counts the footer row too: with maxItems 200 and 199 items, this is true while loading
        // and false otherwise.
        return getItemCount() >= maxItems;
    }

    public void clearItems() {
        if (this.items != null) {
            // Clears the list in place, so references from getItems see it empty; read and saved
            // marking is not run here.
            this.items.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isLoadingMore() {
        return this.loadMoreState == 1;
    }
}
