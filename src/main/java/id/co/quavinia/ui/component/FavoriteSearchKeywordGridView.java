/*
 * Adds a pin button to each search-keyword row and reports pin taps, by position, to an optional
 * PinListener. setPinned only swaps the pin image. Stored keywords may carry a prefix before ";",
 * which getKeyword strips.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import technology.mainspring.babenews.R;

public class FavoriteSearchKeywordGridView extends SearchKeywordGridView {
    private PinListener pinListener;

    public FavoriteSearchKeywordGridView(Context context) {
        super(context);
    }

    public FavoriteSearchKeywordGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavoriteSearchKeywordGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPinListener(PinListener pinListener) {
        this.pinListener = pinListener;
    }

    @Override
    protected View getItemView(View view, final int position) {
        View convertView = super.getItemView(view, position);

        final SquareImageView imgPin = (SquareImageView) convertView.findViewById(R.id.imgPin);
        // The listener field is read at tap time, so setPinListener may be called after rows
        // exist. With no listener set, taps do nothing.
        imgPin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinListener != null)
                    pinListener.onPinClick(position);
            }
        });

        return convertView;
    }

    @Override
    protected int getListItemRes() {
        return R.layout.list_favorite_search_item;
    }

    @Override
    public String getKeyword(int position) {
        String item = keywords.get(position);
        // Example: "7;news" gives "news", "a;b;c" gives "b;c", and "plain" is returned unchanged.
        return item.contains(";") ? item.split(";", 2)[1] : item;// keyword follows the first ";" when present
    }

    public void setPinned(int position, boolean pinned) {
        View view = getItemViewAt(position);

        SquareImageView imgPin = (SquareImageView) view.findViewById(R.id.imgPin);
        // Only the icon changes here; the listener is not called and no pinned state is stored.
        if (pinned) {
            imgPin.setImageResource(R.drawable.ic_system_pinon);
        } else {
            imgPin.setImageResource(R.drawable.ic_system_pinoff);
        }
    }

    public interface PinListener {
        void onPinClick(int position);
    }
}
