/*
 * Measures an image to the full width from the width spec, with the height scaled by the
 * drawable's intrinsic aspect ratio; with no drawable it measures 0 by 0.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (getDrawable() == null) {
                setMeasuredDimension(0, 0);
            } else {
                int iWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                // The multiplication comes before the division, which keeps integer precision.
                // Example: width 1080 with a 400x300 drawable gives 1080 * 300 / 400 = 810.
                int iHeight = iWidth * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
                setMeasuredDimension(iWidth, iHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
