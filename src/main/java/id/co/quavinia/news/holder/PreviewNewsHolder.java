/*
 * Extends the news row with a summary preview. When an image URL is present and pictures are
 * enabled, the summary sits in a preview frame beside an image whose height is matched to the
 * measured text, and the comment count moves to a second container; otherwise the frame is hidden
 * and the standard count is used. The container height is left to the layout.
 */
package id.co.quavinia.news.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.ImageLoader.ImageType;
import id.co.quavinia.util.Managers;

import technology.mainspring.babenews.R;

public class PreviewNewsHolder extends NewsHolder {

    private final FrameLayout previewFrame;
    private final JTextView commentCount2;
    private final ImageView previewImage;
    private final JTextView previewText;
    private final LinearLayout commentCountContainer2;

    public PreviewNewsHolder(View itemView) {
        super(itemView);
        previewFrame = (FrameLayout) itemView.findViewById(R.id.flImagePreview);
        commentCount2 = (JTextView) itemView.findViewById(R.id.txtCommentCount2);
        previewImage = (ImageView) itemView.findViewById(R.id.imgPreview);
        previewText = (JTextView) itemView.findViewById(R.id.txtPreview);
        commentCountContainer2 = (LinearLayout) itemView.findViewById(R.id.llCommentCount2);
    }

    @Override
    public void bind(JNewsContent content, boolean showDate, boolean showRankNumber, boolean showCommentCount) {
        super.bind(content, showDate, showRankNumber, showCommentCount);

        String previewText = content.getSummary(itemView.getContext()) + "...";

        // An empty URL, the text "null" or the picture preference being off selects the text-only
        // branch.
        if (!TextUtils.isEmpty(content.getNewsAttribute().getImage()) && !content.getNewsAttribute().getImage().equals("null") && Managers.getPrefManager().shouldShowPic()) {
            commentCountContainer.setVisibility(View.GONE);
            commentCountContainer2.setVisibility(showCommentCount ? View.VISIBLE : View.GONE);
            previewFrame.setVisibility(View.VISIBLE);
            this.previewText.setText(previewText);

            // Measuring at most the screen width with unbounded height yields the wrapped text
            // height, and the image is given that height. super.bind has already run refreshViews,
            // so the text scale is applied before this measure.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(AppUtils.getScreenWidth(itemView.getContext()), View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            this.previewText.measure(widthSpec, heightSpec);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) previewImage.getLayoutParams();
            lp.height = this.previewText.getMeasuredHeight();
            previewImage.setLayoutParams(lp);

            ImageLoader.loadImage(itemView.getContext(), content.getNewsAttribute().getImage(), previewImage, ImageType.KArticleList);
        } else {
            this.previewText.setText(previewText);
            commentCountContainer.setVisibility(showCommentCount ? View.VISIBLE : View.GONE);
            commentCountContainer2.setVisibility(View.GONE);
            previewFrame.setVisibility(View.GONE);
        }
        // Both counts get the text in either branch; only the visibilities differ.
        commentCount.setText(content.getNewsAttribute().getCommentCount() + "");
        commentCount2.setText(content.getNewsAttribute().getCommentCount() + "");
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        // This also runs from super.bind, before previewText gets its new text.
        previewText.applyTextScale();
        commentCount2.applyTextScale();
    }

    @Override
    protected void fitContainer() {
    }
}
