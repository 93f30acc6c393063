/*
 * Feeds a RecyclerView with ads held in the adapter's own copy of the given list, plus one footer
 * row at the end while loading is on. getItemViewType picks a view type for each position,
 * onCreateViewHolder inflates a layout and holder for that type, and onBindViewHolder hands the
 * item and an inner layout to the holder. The loading flag, changed through setLoading, decides
 * both whether getItemCount counts the footer and whether the footer's progress bar shows.
 * replaceItems and addItem change the list and notify the view.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import id.co.quavinia.news.holder.AdHolder;
import id.co.quavinia.news.holder.BaseHolder;
import id.co.quavinia.news.holder.DirectAdHolder;
import id.co.quavinia.ads.BabeAdItemDesc;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.ui.activity.BaseThemeActivity;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

@SuppressLint("SimpleDateFormat")
public class AdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final BaseThemeActivity activity;

    private final List<JAdsContent> items;

    private final boolean tablet;

    /**
     * True while the footer row exists; getItemCount adds one row for it.
     */
    private boolean loading;

    /**
     * setLoading does nothing unless this is true; the constructor sets it true.
     */
    private boolean loadMoreEnabled;

    public AdsListAdapter(BaseThemeActivity activity, boolean tablet
            , List<JAdsContent> items) {
        this.activity = activity;
        // Copies the caller's list, so replaceItems and addItem change only this copy.
        this.items = new ArrayList<>(items);
        this.tablet = tablet;
        this.loading = false;
        this.loadMoreEnabled = true;
    }

    @Override
    public int getItemViewType(int position) {
        // the position after the last item is the loading footer
        if (position >= items.size()) {
            // Type 0 is the footer, e.g. with 3 items and loading on, position 3 lands here.
            return 0;
        }
        // Ads with the big layout get their own type whatever the device.
        if(items.get(position).getAdsAttribute().getDesc().getLayoutType() == BabeAdItemDesc.LayoutType.KBig) {
            return 33;
        }
        // All other ads are type 32 on tablets and 31 on phones.
        return tablet ? 32 : 31;
    }

    @SuppressLint("InflateParams")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // Stays null for any type not listed, though getItemViewType only returns the four handled
        // here.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 31:
            case 32:
                // On tablets, types 31 and 32 both use the big container and a DirectAdHolder,
                // which matches the cast onBindViewHolder makes for type 32.
                view = inflater.inflate(tablet ? R.layout.list_article_ads_big : R.layout.list_article_ads,
                        null);
                holder = tablet ? new DirectAdHolder(view) : new AdHolder(view);
                break;
            case 33:
                view= inflater.inflate(R.layout.list_article_ads_big, null);
                holder = new DirectAdHolder(view);
                break;
            case 0:
                view = inflater.inflate(R.layout.footer_load_more, null);
                view.setOnClickListener(null);
                holder = new BaseHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputes the type from the position, so each cast below matches the holder
        // onCreateViewHolder built for that type.
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            bindFooter(holder);
        }
        else if (viewType == 31) {
            ((AdHolder) holder).bind(items.get(position), R.layout.ads_list_article);
        }
        else if (viewType == 32) {
            ((DirectAdHolder) holder).bind(items.get(position), R.layout.ads_list_article_tablet);
        }
        else if (viewType == 33) {
            ((DirectAdHolder) holder).bind(items.get(position), R.layout.ads_list_article_big);
        }
    }

    /**
     * The footer is only counted while loading, so when it is bound the progress bar is normally
     * visible.
     */
    private void bindFooter(RecyclerView.ViewHolder holder) {
        ((ProgressBar) ((BaseHolder) holder).rootView
                .findViewById(R.id.load_progress_bar)).setVisibility(loading ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // For example, 5 items with loading on gives 6 rows, the footer being row 5.
        return items.size() + (loading ? 1 : 0);
    }

    public void setLoading(boolean loading) {
        if (loadMoreEnabled) {
            this.loading = loading;
            if (this.loading) {
                // The footer sits at index items.size(), just after the last ad.
                notifyItemInserted(items.size());
            }
            else {
                notifyItemRemoved(items.size());
            }
        }
    }

    public void replaceItems(List<JAdsContent> items) {
        if (this.items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
        // A full refresh, because the new list may differ from the old one in any way.
        notifyDataSetChanged();
    }

    public void addItem(JAdsContent content) {
        items.add(content);
        // The new ad takes the old size as its index; while loading, it lands before the footer,
        // which moves down one row.
        notifyItemInserted(items.size() - 1);
    }


}
