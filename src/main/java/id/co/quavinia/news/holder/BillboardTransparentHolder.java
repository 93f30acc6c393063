/*
 * Square billboard variant whose info strip has no background.
 */
package id.co.quavinia.news.holder;

import android.graphics.Color;
import android.view.View;

import id.co.quavinia.core.model.content.JBillboardContent;

public class BillboardTransparentHolder extends BillboardSquareHolder {

    public BillboardTransparentHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(JBillboardContent content, boolean selected) {
        super.bind(content, selected);
        // Must follow super.bind, which sets the strip to translucent black.
        infoContainer.setBackgroundColor(Color.TRANSPARENT);
    }
}
