/*
 * Push inbox entry carried in the content item list. Everything it shows is fixed at construction,
 * and only the clicked flag changes afterwards; getTypeLabel turns the push type into display
 * text.
 */
package id.co.quavinia.core.model;

import android.content.Context;

import id.co.quavinia.core.model.content.JContentItem;
import technology.mainspring.babenews.R;

/**
 * One row of the push inbox, listed among the content items with content type -4.
 */
public class ProfileNotification extends JContentItem {

    private final int type;
    private final String newsId;
    private final String newsTitle;
    private final String newsContent;
    private final String newsImageUrl;
    private final String commentId;
    private final long updateTime;
    private final boolean read;
    /**
     * The only mutable field. It starts false and is separate from read, which keeps the value
     * passed to the constructor.
     */
    private boolean clicked;

    /**
     * The type is the push's msgtype: 0 comment reply, 1 info, 3 trending topic, 4 breaking news,
     * 5 new feature, 6 local news.
     */
    public ProfileNotification(int type, String newsId, String newsTitle, String newsContent, String newsImageUrl, String commentId, long updateTime, boolean read) {
        super();
        // The superclass constructor runs first, so this value replaces whatever content type it
        // set.
        setContentType(-4);
        this.type = type;
        this.newsId = newsId;
        this.newsTitle = newsTitle;
        this.newsContent = newsContent;
        this.newsImageUrl = newsImageUrl;
        this.commentId = commentId;
        this.updateTime = updateTime;
        this.read = read;
    }

    public int getType() {
        return type;
    }

    public String getNewsId() {
        return newsId;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public String getNewsContent() {
        return newsContent;
    }

    public String getNewsImageUrl() {
        return newsImageUrl;
    }

    public String getCommentId() {
        return commentId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public String getTypeLabel(Context context) {
        // Types 0, 3, 4 and 5 have their own string; every other value, including 1 and 6, gets
        // the info text.
        switch (type) {
            case 0:
                return context.getString(R.string.notification_reply_comment);
            case 3:
                return context.getString(R.string.notification_trending_topik);
            case 4:
                return context.getString(R.string.notification_breaking_news);
            case 5:
                return context.getString(R.string.notification_new_feature);
            default:
                return context.getString(R.string.notification_info_babe);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
