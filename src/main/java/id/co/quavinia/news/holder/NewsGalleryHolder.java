/*
 * Adds a row of equal-width square images, one per URL in the news attribute's image list, below
 * the standard news binding. The row is rebuilt on every bind, and the container keeps its layout
 * height because computeHeight is overridden.
 */
package id.co.quavinia.news.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.component.WidthSquareImageView;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.ImageLoader.ImageType;

import technology.mainspring.babenews.R;

public class NewsGalleryHolder extends NewsHolder {

    private final LinearLayout imagesContainer;

    public NewsGalleryHolder(View itemView) {
        super(itemView);
        imagesContainer = (LinearLayout) itemView.findViewById(R.id.llImages);
    }

    @Override
    public void bind(JNewsContent content, boolean showDate, boolean showRankNumber, boolean showCommentCount) {
        super.bind(content, showDate, showRankNumber, showCommentCount);

        int imageCount = content.getNewsAttribute().getImageList().length;
        // Holders are reused, so images and spacers from the previous item are removed first.
        imagesContainer.removeAllViews();

        for (int i = 0 ; i < imageCount ; i++) {
            WidthSquareImageView iv = new WidthSquareImageView(itemView.getContext());
            // Zero width with weight 1 shares the row width equally among the images.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1f;
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            View space = new View(itemView.getContext());
            int spaceWidth = (int) itemView.getContext().getResources().getDimension(R.dimen.size3);
            space.setLayoutParams(new LinearLayout.LayoutParams(spaceWidth, LinearLayout.LayoutParams.MATCH_PARENT));

            ImageLoader.loadImage(itemView.getContext(), content.getNewsAttribute().getImageList()[i], iv, ImageType.KArticleList);
            imagesContainer.addView(iv);
            // Spacers go only between images: three images give image, space, image, space, image.
            if (i < imageCount - 1) {
                imagesContainer.addView(space);
            }
        }
    }

    @Override
    int computeHeight() {
        return LinearLayout.LayoutParams.MATCH_PARENT;
    }
}
