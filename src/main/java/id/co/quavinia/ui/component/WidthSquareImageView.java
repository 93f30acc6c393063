/*
 * ImageView that always measures square from the width: the width spec is passed as both
 * dimensions, so the height follows the width and the height spec is ignored.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Forces a square measured from the width spec.
 */
public class WidthSquareImageView extends ImageView {

    public WidthSquareImageView(Context context) {
        super(context);
    }

    public WidthSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidthSquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a grid cell that gives an exact 90px width gets a 90x90 view.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
