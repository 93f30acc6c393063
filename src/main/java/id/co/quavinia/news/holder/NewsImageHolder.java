/*
 * News row with a thumbnail that is kept square at the container's computed height.
 */
package id.co.quavinia.news.holder;

import android.view.View;
import android.widget.ImageView;

import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.ImageLoader.ImageType;

import technology.mainspring.babenews.R;

public class NewsImageHolder extends NewsHolder {
    final ImageView newsImage;

    public NewsImageHolder(View itemView) {
        super(itemView);
        newsImage = (ImageView) itemView.findViewById(R.id.imgNewsPic);
    }

    @Override
    public void bind(JNewsContent content, boolean showDate, boolean showRankNumber, boolean showCommentCount) {
        super.bind(content, showDate, showRankNumber, showCommentCount);

        ImageLoader.loadImage(itemView.getContext(), content.getNewsAttribute().getImage(), newsImage, ImageType.KArticleList);
    }

    @Override
    protected void fitContainer() {
        // After super sizes the container, the image becomes a square with side computeHeight,
        // e.g. 190 gives 190 by 190. Unlike the container, this step runs even when computeHeight
        // is not positive.
        super.fitContainer();

        newsImage.getLayoutParams().width = computeHeight();
        newsImage.getLayoutParams().height = computeHeight();
        newsImage.requestLayout();
    }
}
