/*
 * Binds a news article row: title, publisher, relative date, category and annotation labels, saved
 * marker and comment count, then scales the text, fixes the container height from text line
 * heights and inserts " | " separators between visible labels. bind sets visibilities before
 * refreshViews runs, because updateDelimiters decides where separators go from those visibilities.
 * Subclasses extend bind, refreshViews, fitContainer or computeHeight. favIcon, category2 and
 * annotationIcon may be absent from a layout and are null-checked, while the other views are used
 * without checks.
 */
package id.co.quavinia.news.holder;

import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.component.FontManager;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.SquareImageView;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.ImageLoader.ImageType;
import id.co.quavinia.util.Managers;

import technology.mainspring.babenews.R;

public class NewsHolder extends RecyclerView.ViewHolder {

	final LinearLayout container;
	final JTextView title;
	final JTextView publisher;
	final JTextView pubDate;
	final ImageView favIcon;
	final JTextView commentCount;
	final JTextView category;
    final JTextView category2;
    final SquareImageView annotationIcon;
	final LinearLayout commentCountContainer;

	public NewsHolder(View itemView) {
		super(itemView);
		container = (LinearLayout) itemView.findViewById(R.id.llContainer);
		title = (JTextView) itemView.findViewById(R.id.txtTitle);
		publisher = (JTextView) itemView.findViewById(R.id.txtPublisher);
		pubDate = (JTextView) itemView.findViewById(R.id.txtPubDate);
		favIcon = (ImageView) itemView.findViewById(R.id.imgFav);
		commentCount = (JTextView) itemView.findViewById(R.id.txtCommentCount);
		category = (JTextView) itemView.findViewById(R.id.txtCategory);
        category2 = (JTextView) itemView.findViewById(R.id.txtCategory2);
        annotationIcon = (SquareImageView) itemView.findViewById(R.id.imgAnnotationIcon);
		commentCountContainer = (LinearLayout) itemView.findViewById(R.id.llCommentCount);
	}

	/**
	 * showRankNumber gates the annotation label and icon; showDate and showCommentCount only
	 * toggle visibility, as the texts are set either way.
	 */
	public void bind(JNewsContent content, boolean showDate, boolean showRankNumber, boolean showCommentCount) {
		boolean showCategory = false;

		// The category label shows only when the holder's context is MainActivity and the category
		// name is non-empty.
		if (itemView.getContext() instanceof MainActivity) {
			if (!content.getNewsAttribute().getCategoryName().isEmpty()) {
                showCategory = true;
			}
		}

		category.setVisibility(showCategory ? View.VISIBLE : View.GONE);
		category.setText(content.getNewsAttribute().getCategoryName());
		pubDate.setVisibility(showDate ? View.VISIBLE : View.GONE);
		// Published is in seconds; casting to long before multiplying keeps large values from
		// overflowing int, e.g. 3,000,000 s becomes 3,000,000,000 ms, already past the int maximum
		// of 2,147,483,647.
		pubDate.setText(AppUtils.getTimeAgo(itemView.getContext(), ((long) content.getNewsAttribute().getPublished()) * 1000));
		title.setText(content.getNewsAttribute().getTitle());
		publisher.setText(content.getNewsAttribute().getPublisher());

        if (favIcon != null) {
            favIcon.setVisibility(content.isSaved() ? View.VISIBLE : View.GONE);
        }

		title.setFont(itemView.getContext(), content.isRead() ? FontManager.getNormalFontName(itemView.getContext()) : FontManager.getBoldFontName(itemView.getContext()));

		commentCountContainer.setVisibility(showCommentCount ? View.VISIBLE : View.GONE);
		commentCount.setText(content.getNewsAttribute().getCommentCount() + "");

		if (category2 != null) {
            if (showRankNumber && !content.getNewsAttribute().getAnnotation().equals("")) {
                category2.setVisibility(View.VISIBLE);
                // The annotation colour must be a string Color.parseColor accepts, or binding
                // throws.
                category2.setTextColor(Color.parseColor(content.getNewsAttribute().getAnnotationColor()));
                category2.setText(content.getNewsAttribute().getAnnotation().toUpperCase());
            } else {
                category2.setVisibility(View.GONE);
            }
        }

        if (annotationIcon != null) {
            // The icon also needs a URL that is neither empty nor the text "null".
            if (showRankNumber && !content.getNewsAttribute().getAnnotation().equals("") && !content.getNewsAttribute().getAnnotationIcon().equals("") && !content.getNewsAttribute().getAnnotationIcon().equals("null")) {
                annotationIcon.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(itemView.getContext(), content.getNewsAttribute().getAnnotationIcon(), annotationIcon, ImageType.KTransparent);
            } else {
                annotationIcon.setVisibility(View.GONE);
            }
        }

		refreshViews();
	}

	/**
	 * Package-private hook that subclasses override; it ends with fitContainer and
	 * updateDelimiters, so it must run after visibilities are set.
	 */
	void refreshViews() {
		title.applyTextScale();
		category.applyTextScale();
		publisher.applyTextScale();
		commentCount.applyTextScale();
		pubDate.applyTextScale();
		fitContainer();
		updateDelimiters();
	}

	void fitContainer() {
		// A non-positive result, such as MATCH_PARENT from a subclass, leaves the layout height as
		// it is.
		if (computeHeight() > 0) {
			container.getLayoutParams().height = computeHeight();
			container.requestLayout();
		}
	}

	int computeHeight() {
		int publisherHeight = publisher.getLineHeight();
		int titleHeight = title.getLineHeight();
		int pubDateHeight = pubDate.getLineHeight();

		// Dividing the pixel dimension by density yields its dp number, which is then added to
		// pixel line heights; e.g. title 40, publisher 30, date 30 and size10 resolving to 10 give
		// 3*40 + 30 + 30 + 10 = 190.
		int size10 = (int) (itemView.getContext().getResources().getDimension(R.dimen.size10) / itemView.getContext().getResources().getDisplayMetrics().density);

		return 3 * titleHeight + publisherHeight + pubDateHeight + size10;
	}

	void updateDelimiters() {
		if (category != null) {
			// Separators from an earlier bind are removed first so rebinding does not add more;
			// category's parent must be a LinearLayout.
			removeDelimiters((LinearLayout) category.getParent());
		}

		// With the category visible, a separator follows it when category2 or the date shows, and
		// another follows category2 when both show; with category2 absent no separator is added.
		// With the category hidden, only category2 followed by a visible date earns one.
		if (category != null && category.getVisibility() == View.VISIBLE) {
			if (category2 != null && (category2.getVisibility() == View.VISIBLE || pubDate.getVisibility() == View.VISIBLE)) {
				addDelimiter(true, category);

                if (category2.getVisibility() == View.VISIBLE && pubDate.getVisibility() == View.VISIBLE) {
                    addDelimiter(true, category2);
                }
            }
		} else {
            if (category2 != null && category2.getVisibility() == View.VISIBLE && pubDate.getVisibility() == View.VISIBLE) {
                addDelimiter(true, category2);
            }
        }
	}

	private void removeDelimiters(LinearLayout parent) {
		for (int i = 0 ; i < parent.getChildCount() ; i++) {
			View view = parent.getChildAt(i);

			// Matches the tag that addDelimiter sets on each separator.
			if (view.getTag() != null && view.getTag().equals("delimiter")) {
				parent.removeView(view);
			}
		}
	}

	private void addDelimiter(boolean after, View current) {
		// after=true inserts just past current, e.g. current at index 2 puts the separator at 3;
		// after=false puts it at 2, before current. If current is not in its parent, nothing is
		// added.
		LinearLayout parent = (LinearLayout) current.getParent();

		int currentIndex = parent.indexOfChild(current);

		JTextView delimiter = new JTextView(itemView.getContext());
		delimiter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		delimiter.setText(" | ");
		delimiter.setFont(itemView.getContext(), FontManager.getNormalFontName(itemView.getContext()));
		// View mode 2 gives white separator text, any other mode grey.
		delimiter.setTextColor(ActivityCompat.getColor(itemView.getContext(), Managers.getPrefManager().getViewMode() == 2 ? R.color.JTWhite : R.color.JTFontGrey));
		delimiter.setTag("delimiter");

		if (currentIndex != -1) {
			parent.addView(delimiter, after ? currentIndex + 1 : currentIndex);
		}
	}
}
