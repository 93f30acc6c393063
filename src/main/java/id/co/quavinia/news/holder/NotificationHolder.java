/*
 * Reuses the news image row to show a profile notification: its type label, relative update time,
 * news title and a thumbnail or type icon. News-only parts are hidden, so updateDelimiters adds no
 * separators, and refreshViews sizes the container and square image as in NewsImageHolder.
 */
package id.co.quavinia.news.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import id.co.quavinia.core.model.ProfileNotification;
import id.co.quavinia.ui.component.FontManager;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.ImageLoader.ImageType;
import id.co.quavinia.util.Managers;

import java.util.Locale;

import technology.mainspring.babenews.R;

public class NotificationHolder extends NewsImageHolder {

    public NotificationHolder(View itemView) {
        super(itemView);
    }

    public void bind(ProfileNotification item) {
        // The uppercase type label fills both publisher and the hidden category text.
        publisher.setText(item.getTypeLabel(itemView.getContext()).toUpperCase(Locale.getDefault()));
        category.setText(item.getTypeLabel(itemView.getContext()).toUpperCase(Locale.getDefault()));
        // The update time is passed as is, with no seconds-to-milliseconds scaling as for news.
        pubDate.setText(AppUtils.getTimeAgo(itemView.getContext(), item.getUpdateTime()));
        title.setText(item.getNewsTitle());

        title.setFont(itemView.getContext(), item.isRead() ? FontManager.getNormalFontName(itemView.getContext()) : FontManager.getBoldFontName(itemView.getContext()));

        // These views are used without null checks, so the layout must contain them.
        annotationIcon.setVisibility(View.GONE);
        category.setVisibility(View.GONE);
        category2.setVisibility(View.GONE);
        favIcon.setVisibility(View.GONE);
        commentCountContainer.setVisibility(View.GONE);
        // Reset to visible because a recycled holder may have hidden it for an earlier item.
        newsImage.setVisibility(View.VISIBLE);

        if (!Managers.getPrefManager().shouldShowPic() || TextUtils.isEmpty(item.getNewsImageUrl()) || Managers.getPrefManager().getViewType() == 2) {
            // Clears any earlier image before a type icon is set or the view is hidden.
            newsImage.setImageResource(R.color.JTTransparent);
            newsImage.setScaleType(ImageView.ScaleType.CENTER);

            // Types 1 and 4 get their own default icons; other types show no image.
            if (item.getType() == 1) {
                newsImage.setImageResource(R.drawable.ic_default_infobabe);
            } else if (item.getType() == 4) {
                newsImage.setImageResource(R.drawable.ic_default_breaking);
            } else {
                newsImage.setVisibility(View.GONE);
            }
        } else {
            newsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String picturePath = item.getNewsImageUrl();

            if (picturePath.contains("${SIZE}")) {
                // A size placeholder in the URL is filled with 225, e.g. img_${SIZE}.jpg becomes
                // img_225.jpg.
                picturePath = picturePath.replace("${SIZE}", "225");
            }

            ImageLoader.loadImage(itemView.getContext(), picturePath, newsImage, ImageType.KArticleList);
        }

        refreshViews();
    }
}
