/*
 * Vertical list of keyword rows, rebuilt from its list on each refresh; each row's click hands the
 * row position to the listener. Subclasses can change the row layout and binding through
 * getListItemRes and getItemView.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Keyword rows, one inflated per keyword; a tap on a row is passed to the listener with its
 * position.
 */
public class SearchKeywordGridView extends LinearLayout {
    protected List<String> keywords = new ArrayList<>();
    private KeywordListener keywordListener;

    public SearchKeywordGridView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SearchKeywordGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public SearchKeywordGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setKeywordListener(KeywordListener keywordListener) {
        this.keywordListener = keywordListener;
    }

    public void setData(List<String> data) {
        // Copies the list, so later changes to the caller's list show only after another setData.
        keywords = new ArrayList<>(data);
        refresh();
    }

    /**
     * Returns the live list; changes made through it show only after refresh().
     */
    public List<String> getItemList() {
        return keywords;
    }

    public void refresh() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < keywords.size(); i++) {
            // Inflated with this view as parent but not attached, so the row gets this layout's
            // params before addView adds it.
            View view = inflater.inflate(getListItemRes(), this, false);
            addView(getItemView(view, i));
        }
    }

    public View getItemViewAt(int position) {
        // The child index equals the keyword position because refresh adds one row per keyword, in
        // order.
        return getChildAt(position);
    }

    /**
     * The row layout must contain a TextView with id txtKeyword. The position is fixed when the
     * row is built, and refresh rebuilds every row so positions stay current.
     */
    protected View getItemView(View view, final int position) {
        ((TextView) view.findViewById(R.id.txtKeyword)).setText(getKeyword(position));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keywordListener != null) {
                    keywordListener.onKeywordClick(position);
                }
            }
        });
        return view;
    }

    protected int getListItemRes() {
        return R.layout.list_search_item;
    }

    public String getKeyword(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return keywords.get(position);
    }

    public interface KeywordListener {
        void onKeywordClick(int pos);
    }
}
