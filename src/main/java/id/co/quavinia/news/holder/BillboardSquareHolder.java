/*
 * Billboard with an image whose frame height is derived from text line heights rather than the
 * layout.
 */
package id.co.quavinia.news.holder;

import android.view.View;

import technology.mainspring.babenews.R;

public class BillboardSquareHolder extends BillboardImageHolder {
    public BillboardSquareHolder(View itemView) {
        super(itemView);
    }

    /**
     * Replaces the inherited chain: only the two billboard texts are scaled before the frame is
     * sized.
     */
    @Override
    public void refreshViews() {
        annotation.applyTextScale();
        title2.applyTextScale();

        fitContainer();
    }

    @Override
    void fitContainer() {
        if (computeHeight() > 0) {
            // Example: if size1 resolves to 1, the annotation line height is 42 and the title line
            // height 48, computeHeight gives 2*42 + 2*48 + 15 = 195 and the frame becomes
            // (int)(195 * 2.5) = 487.
            container2.getLayoutParams().height = (int) (computeHeight() * 2.5);
            container2.requestLayout();
        }
    }

    @Override
    int computeHeight() {
        int size1 = (int) (itemView.getContext().getResources().getDimension(R.dimen.size1) / itemView.getContext().getResources().getDisplayMetrics().density);
        int size20 = size1 * 20;
        int titleHeight = annotation.getLineHeight() > size20 ? annotation.getLineHeight() : size20;

        return 2 * titleHeight + 2 * title2.getLineHeight() + size1 * 15;
    }
}
