/*
 * Adds one announcement row to the article list adapter, kept at index 0 of the item list and
 * marked by content type -2. setAnnouncement inserts that row and removeAnnouncement takes it out.
 * prependItems moves it to the front of each new batch so it stays first. Rows of this type get
 * their own view type, layout and binder; every other row goes to the parent.
 */
package id.co.quavinia.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import id.co.quavinia.news.holder.BaseHolder;
import id.co.quavinia.core.Announcement;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;

import java.util.List;

import technology.mainspring.babenews.R;

public class AnnouncementArticleAdapter extends ArticleListAdapter {
    /**
     * Bound into the announcement row; while null, a bound announcement row is hidden instead of
     * removed.
     */
    private Announcement announcement;

    /**
     * Row type for announcements; 30 is not one of the parent's row types, so the parent's switch
     * never handles it.
     */
    private final int typeAnnouncement = 30;
    private View.OnClickListener announcementClickListener;
    private View.OnClickListener closeClickListener;


    @Override
    public int getItemViewType(int position) {
        // The size check keeps the parent's loading footer, at position items.size(), from being
        // looked up in items.
        return position < items.size() && items.get(position).getContentType() == -2 ? typeAnnouncement : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The parent is asked first; its switch has no case for 30, so for announcements its null
        // result is replaced below.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case typeAnnouncement:
                view = inflater.inflate(R.layout.list_article_announcement, null);
                try {
                    ((ImageView) view.findViewById(R.id.imgAnnouncementPic)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_babe_default));
                } catch (OutOfMemoryError e) {
                    // ignore: placeholder could not be loaded
                }
                // The listener is attached when the row is created, so
                // setAnnouncementClickListener must be called before that to take effect.
                view.setOnClickListener(announcementClickListener);
                viewHolder = new BaseHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int itemType = getItemViewType(position);

        if (itemType == typeAnnouncement) {
            this.bindAnnouncement(viewHolder);
        } else
            super.onBindViewHolder(viewHolder, position);
    }


    private void bindAnnouncement(RecyclerView.ViewHolder viewHolder) {
        BaseHolder holder = (BaseHolder) viewHolder;

        final View rootView = holder.rootView;

        // removeAnnouncement clears the field, so an announcement row bound after that is
        // collapsed instead of drawn empty.
        if (announcement == null) {
            holder.rootView.setVisibility(View.GONE);
            return;
        }

        ImageView imgAnnouncement = ((ImageView) rootView.findViewById(R.id.imgAnnouncementPic));
        ImageView imgClose = ((ImageView) rootView.findViewById(R.id.imgClose));

        // Image height comes from screen width: half in grid portrait, a third in grid landscape,
        // a fifth in list mode; a width of 1080 gives 540, 360 or 216.
        int height = this.grid ? AppUtils.isLandscape(activity) ? (AppUtils.getScreenWidth(activity) / 3) : ((AppUtils.getScreenWidth(activity) / 2)) : (AppUtils.getScreenWidth(activity) / 5);
        imgAnnouncement.getLayoutParams().height = height;

        // Grid rows load getButtonImage and list rows getButtonImageWide.
        ImageLoader.loadImage(activity, this.grid ? announcement.getButtonImage() : announcement.getButtonImageWide(), imgAnnouncement, ImageLoader.ImageType.KWideImage);

        imgClose.setOnClickListener(closeClickListener);

        holder.rootView.setVisibility(View.VISIBLE);
    }


    public void setAnnouncementClickListener(View.OnClickListener l) {
        this.announcementClickListener = l;
    }

    public void setCloseClickListener(View.OnClickListener l) {
        this.closeClickListener = l;
    }

    public Announcement getAnnouncement() {
        return this.announcement;
    }

    public void setAnnouncement(Announcement announcement) {
        this.announcement = announcement;
        // The row is inserted only when button visibility is 1 and index 0 is not already an
        // announcement, so repeated calls add no duplicate; otherwise only the field changes.
        if (this.announcement != null && this.announcement.getButtonVisibility() == 1
                && (items.isEmpty() || items.get(0).getContentType() != -2)) {
            items.add(0, announcement);
            super.notifyDataSetChanged();
        }
    }

    public void removeAnnouncement() {
        // Only an announcement at index 0 is removed; the field is cleared either way.
        if (!this.items.isEmpty() && this.items.get(0).getContentType() == -2) {
            this.items.remove(0);
            this.notifyItemRemoved(0);

        }
        this.announcement = null;
    }

    @Override
    protected void prependItems(List<JContentItem> items) {
        if (super.getItemCount() > 0) {
            // An announcement at the head is moved to the head of the incoming batch, so after the
            // parent prepends it, and trims to maxItems if needed, it is still first; the caller's
            // list gains that item.
            if(this.items.get(0).getContentType() == -2) {
                items.add(0, this.items.remove(0));
            }
        }
        super.prependItems(items);
    }

    public AnnouncementArticleAdapter(BaseThemeActivity activity, List<JContentItem> items, boolean grid, boolean showSource, boolean showDate, boolean showCounter, String loc) {
        super(activity, items, grid, showSource, showDate, showCounter, loc);
    }

}
