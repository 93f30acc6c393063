package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import technology.mainspring.babenews.R;

/**
 * Horizontal row of five tappable stars; a tap turns on the stars up to the tapped one and tells
 * the listener.
 */
public class StarsView extends LinearLayout {

    public interface StarListener {
        void onStarSelected(int star);
    }

    private StarListener starListener;
    private int selectedStar = 0;

    public StarsView(Context context) {
        super(context);
        initStars(5);
    }

    public StarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStars(5);
    }

    public StarsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStars(5);
    }

    private void initStars(int stars) {
        setOrientation(HORIZONTAL);
        for (int i = 0; i < stars; i++) {
            final int star = i + 1;
            SquareImageView starIcon = new SquareImageView(getContext());
            LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = (int) getResources().getDimension(R.dimen.size1);
            params.setMargins(margin, 0, margin, 0);
            starIcon.setLayoutParams(params);
            starIcon.setImageResource(R.drawable.ic_rating_off);
            starIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedStar(star);
                    if (starListener != null) {
                        starListener.onStarSelected(star);
                    }
                }
            });
            addView(starIcon);
        }
    }

    private void setSelectedStar(int star) {
        selectedStar = star;
        for (int i = 0; i < getChildCount(); i++) {
            ((SquareImageView) getChildAt(i)).setImageResource(i < star ? R.drawable.ic_rating_on : R.drawable.ic_rating_off);
        }
    }

    public int getSelectedStar() {
        return selectedStar;
    }

    public void setStarListener(StarListener starListener) {
        this.starListener = starListener;
    }
}
