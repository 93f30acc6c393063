/*
 * Shows a five-star rating as a padded horizontal row of SquareImageView icons. Every constructor
 * builds the five stars, all off, so a view made in code or inflated from XML always starts with
 * five children. setStars then swaps the on and off images on those children by index.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import technology.mainspring.babenews.R;

public class AdStarsView extends LinearLayout {

    public AdStarsView(Context context) {
        super(context);
        initStars(5);
    }

    public AdStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStars(5);
    }

    public AdStarsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStars(5);
    }

    private void initStars(int stars) {
        setOrientation(HORIZONTAL);
        // Dimension values are floats and are truncated to whole pixels here; the same padding
        // goes on all four sides.
        int padding = (int) getResources().getDimension(R.dimen.size0);
        setPadding(padding, padding, padding, padding);

        for (int i = 0; i < stars; i++) {
            SquareImageView starIcon = new SquareImageView(getContext());
            LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = (int) getResources().getDimension(R.dimen.size1);
            // Margins go only on the left and right, spacing the stars along the row.
            params.setMargins(margin, 0, margin, 0);
            starIcon.setLayoutParams(params);
            starIcon.setImageResource(R.drawable.ic_rating_off);
            addView(starIcon);
        }
    }

    /**
     * Turns the first stars on and the rest off, so a reused view shows only the new rating,
     * and values above 5 are capped by the loop bound.
     */
    public void setStars(int stars) {
        for (int i = 0; i < 5; i++) {
            // A rating of 3 turns on indices 0 to 2; zero or a negative rating leaves every star
            // off.
            if (i < stars) {
                ((SquareImageView) (getChildAt(i))).setImageResource(R.drawable.ic_rating_on);
            } else {
                ((SquareImageView) (getChildAt(i))).setImageResource(R.drawable.ic_rating_off);
            }
        }
    }

}
