/*
 * Binds a billboard item: header and title text, an info strip background colour, an optional
 * header icon and a selection foreground on the outer frame. bind reads everything from the
 * content's billboard attribute, then calls refreshViews, which runs NewsHolder's scaling and
 * height fitting and then scales the two billboard texts. Subclasses call super.bind first and
 * then override parts of this styling.
 */
package id.co.quavinia.news.holder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.co.quavinia.core.model.attribute.JBillboardAttribute;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.ImageLoader.ImageType;
import id.co.quavinia.util.Managers;

import technology.mainspring.babenews.R;

public class BillboardHolder extends NewsHolder {

    /**
     * Frame whose foreground marks selection; subclasses also resize it.
     */
    final FrameLayout container2;
    final LinearLayout infoContainer;
    final JTextView annotation;
    final JTextView title2;
    private final ImageView annotationIcon2;

    public BillboardHolder(View itemView) {
        super(itemView);
        container2 = (FrameLayout) itemView.findViewById(R.id.llBillboardContainer);
        infoContainer = (LinearLayout) itemView.findViewById(R.id.llInfoContainer);
        annotation = (JTextView) itemView.findViewById(R.id.txtAnnotation);
        title2 = (JTextView) itemView.findViewById(R.id.txtBillboardTitle);
        annotationIcon2 = (ImageView) itemView.findViewById(R.id.imgAnnotationIcon);
    }

    public void bind(JBillboardContent content, boolean selected) {
        JBillboardAttribute attribute = content.getBillboardAttribute();
        annotation.setText(attribute.getHeader());
        title2.setText(attribute.getTitle());

        // An empty string or the literal text "null" counts as no colour and leaves the strip
        // transparent; any other value must be a colour string Color.parseColor accepts, such as
        // "#RRGGBB", or it throws.
        if (!attribute.getBgColor().equals("") && !attribute.getBgColor().equals("null")) {
            infoContainer.setBackgroundColor(Color.parseColor(attribute.getBgColor()));
        } else {
            infoContainer.setBackgroundColor(Color.TRANSPARENT);
        }

        // The icon needs a usable URL, the picture preference on and a view type other than 2;
        // failing any of these hides it.
        if (!attribute.getHeaderIcon().equals("") && !attribute.getHeaderIcon().equals("null")
                && Managers.getPrefManager().shouldShowPic() && Managers.getPrefManager().getViewType() != 2) {
            annotationIcon2.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(itemView.getContext(), attribute.getHeaderIcon(), annotationIcon2, ImageType.KTransparent);
        } else {
            annotationIcon2.setVisibility(View.GONE);
        }

        boolean isDarkMode = Managers.getPrefManager().getViewMode() == 2;

        // Unselected items get the transparent colour resource as foreground; selected ones pick
        // the dark or light grid drawable by view mode 2.
        Drawable fgSelectable = ContextCompat.getDrawable(itemView.getContext(),
                selected ? (isDarkMode ? R.drawable.fg_grid_item_dark : R.drawable.fg_grid_item_light) : R.color.JTTransparent);
        container2.setForeground(fgSelectable);

        refreshViews();
    }

    @Override
    public void refreshViews() {
        super.refreshViews();

        annotation.applyTextScale();
        title2.applyTextScale();
    }
}
