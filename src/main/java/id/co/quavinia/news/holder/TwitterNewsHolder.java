/*
 * Binds a news row whose title goes through setTwitterText, with publisher, relative date, an
 * optional wide picture and an optional profile picture. It stands apart from NewsHolder but
 * repeats its text scaling and " | " separator logic, and does not fix the container height. bind
 * sets visibilities first and then calls refreshViews, whose separator step reads them.
 */
package id.co.quavinia.news.holder;

import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.component.FontManager;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.ImageLoader.ImageType;
import id.co.quavinia.util.Managers;

import technology.mainspring.babenews.R;

public class TwitterNewsHolder extends RecyclerView.ViewHolder {

    private final JTextView title;
    private final JTextView publisher;
    private final JTextView pubDate;
    private final ImageView profilePic;
    private final ImageView newsPic;
    private final JTextView category;

    public TwitterNewsHolder(View itemView) {
        super(itemView);
        title = (JTextView) itemView.findViewById(R.id.txtTitle);
        publisher = (JTextView) itemView.findViewById(R.id.txtPublisher);
        pubDate = (JTextView) itemView.findViewById(R.id.txtPubDate);
        profilePic = (ImageView) itemView.findViewById(R.id.imgProfPic);
        newsPic = (ImageView) itemView.findViewById(R.id.imgNewsPic);
        category = (JTextView) itemView.findViewById(R.id.txtCategory);
    }

    public void bind(JNewsContent content, boolean showDate) {
        // Only null or empty counts as missing here; the text "null" is treated as a URL.
        boolean hasPicture = content.getNewsAttribute().getImage() != null && !content.getNewsAttribute().getImage().equals("");
        boolean hasProfPic = content.getNewsAttribute().getImageProfile() != null && !content.getNewsAttribute().getImageProfile().equals("");

        publisher.setText(content.getNewsAttribute().getPublisher());
        title.setTwitterText(content.getNewsAttribute().getTitle());
        // The title always uses the normal font, whatever the read state.
        title.setFont(itemView.getContext(), FontManager.getNormalFontName(itemView.getContext()));
        // Published is in seconds and widened to long before the multiplication by 1000, so values
        // above 2,147,483 s do not overflow int.
        pubDate.setText(AppUtils.getTimeAgo(itemView.getContext(), ((long) content.getNewsAttribute().getPublished()) * 1000));

        pubDate.setVisibility(showDate ? View.VISIBLE : View.GONE);
        newsPic.setVisibility(hasPicture ? View.VISIBLE : View.GONE);
        profilePic.setVisibility(hasProfPic ? View.VISIBLE : View.GONE);

        if (hasPicture) {
            ImageLoader.loadImage(itemView.getContext(), content.getNewsAttribute().getImage(), newsPic, ImageType.KWideImage);
        }

        if (hasProfPic) {
            ImageLoader.loadImage(itemView.getContext(), content.getNewsAttribute().getImageProfile(), profilePic, ImageType.KTwitterProfile);
        }

        // category is never given text or visibility in bind, so its visibility comes from the
        // layout or an earlier state and decides the separator.
        refreshViews();
    }

    private void refreshViews() {
        title.applyTextScale();
        category.applyTextScale();
        publisher.applyTextScale();
        pubDate.applyTextScale();

        updateDelimiters();
    }

    private void updateDelimiters() {
        // Earlier separators are removed first so rebinding does not stack them; category's parent
        // must be a LinearLayout.
        removeDelimiters((LinearLayout) category.getParent());

        // A separator goes after the category only when it and the date are both visible.
        if (category.getVisibility() == View.VISIBLE && pubDate.getVisibility() == View.VISIBLE) {
            addDelimiter(true, category);
        }
    }

    private void removeDelimiters(LinearLayout parent) {
        for (int i = 0 ; i < parent.getChildCount() ; i++) {
            View view = parent.getChildAt(i);

            // Matches the tag that addDelimiter sets.
            if (view.getTag() != null && view.getTag().equals("delimiter")) {
                parent.removeView(view);
            }
        }
    }

    private void addDelimiter(boolean after, View current) {
        // Example: category at index 1 with after=true gets the separator at index 2; after=false
        // would put it at 1. A view not found in the parent gets none.
        LinearLayout parent = (LinearLayout) current.getParent();

        int currentIndex = parent.indexOfChild(current);

        JTextView delimiter = new JTextView(itemView.getContext());
        delimiter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        delimiter.setText(" | ");
        delimiter.setFont(itemView.getContext(), FontManager.getNormalFontName(itemView.getContext()));
        // View mode 2 uses white text, other modes grey.
        delimiter.setTextColor(ActivityCompat.getColor(itemView.getContext(), Managers.getPrefManager().getViewMode() == 2 ? R.color.JTWhite : R.color.JTFontGrey));
        delimiter.setTag("delimiter");

        if (currentIndex != -1) {
            parent.addView(delimiter, after ? currentIndex + 1 : currentIndex);
        }
    }
}
