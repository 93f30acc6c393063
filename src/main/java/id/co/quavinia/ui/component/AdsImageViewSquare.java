/*
 * Square ad image view whose side comes from the height: the height measure spec is passed for
 * both dimensions, so the parent's width constraint is ignored.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;

public class AdsImageViewSquare extends AdsImageView {

    public AdsImageViewSquare(Context context) {
        super(context);
    }

    public AdsImageViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsImageViewSquare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
