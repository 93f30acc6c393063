/*
 * ImageView that always measures square from the height: onMeasure passes the height spec as both
 * dimensions, so the side follows the height the parent offers and the width spec is ignored.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Forces a square measured from the height spec.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, an exact 120px height spec gives a 120x120 view, whatever width the layout
        // asked for.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
