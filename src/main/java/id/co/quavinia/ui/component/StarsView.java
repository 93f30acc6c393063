/*
 * Row of tappable rating stars built from AdStarsView's children. At construction each child gets
 * a click listener that lights stars 1 up to the tapped one, stores that number and passes it to
 * the StarListener, if one is set. The selection starts at 0 and is kept only in this view.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import technology.mainspring.babenews.R;

/**
 * AdStarsView's five stars, tappable: a tap turns on the stars up to the tapped one and tells the
 * listener.
 */
public class StarsView extends AdStarsView {

    public interface StarListener {
        void onStarSelected(int star);
    }

    private StarListener starListener;
    private int selectedStar = 0;

    public StarsView(Context context) {
        super(context);
        listenToStars();
    }

    public StarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenToStars();
    }

    public StarsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listenToStars();
    }

    /**
     * Runs right after the parent constructor, so only the children that exist at that point get
     * listeners.
     */
    private void listenToStars() {
        for (int i = 0; i < getChildCount(); i++) {
            // Stars are numbered from 1, so the child at index i is star i + 1; this final copy is
            // what each listener captures.
            final int star = i + 1;
            getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedStar(star);
                    if (starListener != null) {
                        starListener.onStarSelected(star);
                    }
                }
            });
        }
    }

    private void setSelectedStar(int star) {
        selectedStar = star;
        // Children before index star show the on drawable and the rest show off: tapping star 3
        // lights indexes 0 to 2. Each child is cast to SquareImageView, so a child of any other
        // type throws here.
        for (int i = 0; i < getChildCount(); i++) {
            ((SquareImageView) getChildAt(i)).setImageResource(i < star ? R.drawable.ic_rating_on : R.drawable.ic_rating_off);
        }
    }

    /**
     * Stays 0 until a star is tapped; the setter is private, so only taps change it.
     */
    public int getSelectedStar() {
        return selectedStar;
    }

    public void setStarListener(StarListener starListener) {
        this.starListener = starListener;
    }
}
