/*
 * Supplies the rows of the widget's article list. The list given to the constructor is used until
 * the first onDataSetChanged; after that, each notification from JWidgetProvider makes it read the
 * provider's static articles again. Each row shows the title, publisher and a thumbnail, and its
 * fill-in extras reach JWidgetProvider's clickListView case when the row is tapped.
 */
package id.co.quavinia.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import id.co.quavinia.core.model.attribute.JNewsAttribute;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.util.ImageLoader;

import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Builds one widget row per article; a tap fills the list's click template with the article.
 */
@SuppressLint("NewApi")
public class WidgetArticleFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    /**
     * Only a reference is stored: onDataSetChanged points it at the same list object
     * JWidgetProvider holds.
     */
    private List<JNewsContent> articles;

    public WidgetArticleFactory(Context context, Intent intent, List<JNewsContent> articles) {
        this.context = context;
        this.articles = articles;
    }

    @Override
    public void onCreate() {
    }

    /**
     * Takes the list JWidgetProvider holds after an articleReady broadcast.
     */
    @Override
    public void onDataSetChanged() {
        articles = JWidgetProvider.articles;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return articles == null ? 0 : articles.size();
    }

    /**
     * Runs on a binder thread, so the image is loaded synchronously.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_article_item);
        // A position at or past the count gets an empty row instead of an index error.
        if (position >= getCount()) {
            return row;
        }
        JNewsAttribute news = articles.get(position).getNewsAttribute();
        row.setTextViewText(R.id.txtTitle, news.getTitle());
        row.setTextViewText(R.id.txtDesc, news.getPublisher());

        String image = news.getImage();
        // Null or empty image addresses skip loading; otherwise the size placeholder is filled, so
        // "…/${SIZE}/a.jpg" becomes "…/225/a.jpg".
        Bitmap bitmap = (image == null || image.isEmpty()) ? null : ImageLoader.loadBitmap(context, image.replace("${SIZE}", "225"), ImageLoader.ImageType.KKilat);
        if (bitmap != null) {
            row.setImageViewBitmap(R.id.imgIcon, bitmap);
        } else {
            // The default icon is shown whenever no bitmap was obtained.
            row.setImageViewResource(R.id.imgIcon, R.drawable.ic_babe_default);
        }

        Intent fillIn = new Intent();
        // The article id is sent as a string, and msgtype is the string "6".
        fillIn.putExtra("id", String.valueOf(news.getId()));
        fillIn.putExtra("msgtype", "6");
        fillIn.putExtra("cat", news.getCategoryId());
        // Only the title and the icon carry the fill-in, so taps on the publisher line open
        // nothing.
        row.setOnClickFillInIntent(R.id.txtTitle, fillIn);
        row.setOnClickFillInIntent(R.id.imgIcon, fillIn);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null keeps the system's default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, and hasStableIds reports false to match.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
