/*
 * Extends the billboard binding with a wide background image and a fixed translucent black info
 * strip.
 */
package id.co.quavinia.news.holder;

import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;

import id.co.quavinia.core.model.attribute.JBillboardAttribute;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.ImageLoader.ImageType;

import technology.mainspring.babenews.R;

public class BillboardImageHolder extends BillboardHolder {
    private final ImageView background;

    public BillboardImageHolder(View itemView) {
        super(itemView);
        background = (ImageView) itemView.findViewById(R.id.imgBackground);
    }

    @Override
    public void bind(JBillboardContent content, boolean selected) {
        super.bind(content, selected);

        JBillboardAttribute attribute = content.getBillboardAttribute();
        // Runs after super.bind, so it replaces the attribute's background colour chosen there.
        infoContainer.setBackgroundColor(ActivityCompat.getColor(itemView.getContext(), R.color.JTBlackTransparent));

        // As in the parent, an empty value or the text "null" means no image, and no load is
        // started.
        if (!attribute.getImage().equals("") && !attribute.getImage().equals("null")) {
            ImageLoader.loadImage(itemView.getContext(), attribute.getImage(), background, ImageType.KWideImage);
        }
    }
}
