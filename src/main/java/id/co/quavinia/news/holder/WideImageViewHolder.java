package id.co.quavinia.news.holder;

import android.view.View;
import android.widget.ImageView;

import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;

import technology.mainspring.babenews.R;

/**
 * Base holder that adds the wide news image to the shared news views.
 */
public class WideImageViewHolder extends NewsHolder {

	public final ImageView image;
	
	public WideImageViewHolder(View itemView) {
		super(itemView);
		image = (ImageView) itemView.findViewById(R.id.imgNewsPic);
	}
	
	@Override
	public void bind(JNewsContent content, boolean linkablePublisher, boolean showSource, boolean highlight) {
		super.bind(content, linkablePublisher, showSource, highlight);
		// The image is skipped in display mode 2 or when image loading is off. The view is then
		// cleared of whatever image it had before.
		if(Managers.getPrefManager().getViewType() != 2 && Managers.getPrefManager().shouldShowPic()) {
			ImageLoader.loadImage(itemView.getContext(), content.getNewsAttribute().getImage(), image, ImageLoader.ImageType.KWideImage);
		} else {
			image.setImageDrawable(null);
		}
	}

	@Override
	public void refreshViews() {
		title.applyTextScale();
		if (category != null) {
			category.applyTextScale();
		}
		publisher.applyTextScale();
		commentCount.applyTextScale();
		updateDelimiters();
	}
}
