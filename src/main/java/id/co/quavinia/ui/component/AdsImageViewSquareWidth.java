/*
 * Square ad image view whose side comes from the width: the width measure spec is passed for both
 * dimensions, so the parent's height constraint is ignored.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;

public class AdsImageViewSquareWidth extends AdsImageView {

    public AdsImageViewSquareWidth(Context context) {
        super(context);
    }

    public AdsImageViewSquareWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsImageViewSquareWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
