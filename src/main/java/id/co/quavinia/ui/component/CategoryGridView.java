/*
 * Lays out category cells as a vertical stack of horizontal rows, each holding columnCount
 * equal-width cells. Callers set the data, the column count and the grid type, then call
 * rebuildGrid. gridType chooses each cell's font, indicator icon, color and click behavior. Type 2
 * toggles the item's own selection flag and rebinds the cell in place, and getSelectedIds and
 * getSelectedCategories read those flags.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.co.quavinia.util.SortableItem;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

public class CategoryGridView extends LinearLayout {

    private OnCategorySelectedListener categoryListener;
    /**
     * rebuildGrid reads this list, and refreshItem maps its indices to cells, so the two must stay
     * in step with the built rows.
     */
    private List<SortableItem> items;
    private int columnCount;
    private int gridType;

    public CategoryGridView(Context context) {
        super(context);
        initDefaults();
    }

    public CategoryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public CategoryGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
        categoryListener = listener;
    }

    private void initDefaults() {
        items = new ArrayList<>();
        columnCount = 1;
        gridType = 0;
    }

    public void setData(List<SortableItem> data) {
        items.clear();
        // The elements are copied into the internal list, but the SortableItem objects are shared,
        // so selection toggles are visible to the caller.
        items.addAll(data);
    }

    public void setColumnCount(int count) {
        columnCount = count;
    }

    public void setGridType(int type) {
        gridType = type;
    }

    public void rebuildGrid() {
        removeAllViews();
        LinearLayout row = null;
        // Pads the count up to full rows. Example: 7 items in 3 columns gives (7 + 3) / 3 * 3 = 9,
        // so 2 fillers. An empty list gives 0 and no rows. columnCount must be at least 1, or the
        // modulo throws.
        int totalViews = items.size() % columnCount == 0 ?
                items.size() : (items.size() + columnCount) / columnCount * columnCount;
        for (int i = 0; i < totalViews; i++) {
            // Index 0 always opens a row, so row is set before the first addView.
            if (i % columnCount == 0) {
                // make new row
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                addView(row);
            }

            View view;
            LayoutParams params;

            if (i < items.size()) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_category, this, false);
                bindItemView(view, i);

                // adjust layout
                params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            } else {
                // A zero-sized filler with weight 1 keeps the last row's real cells as wide as
                // those in the full rows.
                view = new View(getContext());
                params = new LayoutParams(0, 0);
            }

            params.weight = 1.0f;
            view.setLayoutParams(params);
            row.addView(view);
         }
    }

    private void refreshItem(int pos) {
        // Depends on the row and column layout from rebuildGrid. Example: pos 4 with 3 columns is
        // row 1, column 1.
        LinearLayout row = (LinearLayout) getChildAt(pos / columnCount);
        View old = row.getChildAt(pos % columnCount);
        View newView = bindItemView(old, pos);
        row.removeView(old);
        // bindItemView returns the view it was given, so this puts the rebound cell back at the
        // same index.
        row.addView(newView, pos % columnCount);
    }

    private View bindItemView(View view, final int pos) {
        final SortableItem item = items.get(pos);

        final JTextView icon = (JTextView) view.findViewById(R.id.txtCategoryIcon);
        final JTextView name = (JTextView) view.findViewById(R.id.txtCategoryName);
        ImageView indicator = (ImageView) view.findViewById(R.id.imgIndicator);

        // Titles must be non-empty, because substring(0, 1) throws on an empty string.
        icon.setText(item.getItem().getTitle().substring(0, 1).toUpperCase());
        name.setText(item.getItem().getTitle());

        int viewColor = 0;
        // A gridType other than 0 to 3 leaves the font and click listener unchanged and the color
        // at 0, which is transparent.
        switch (gridType) {
            case 0:
                name.setFont(getContext(),
                        FontManager.getBoldFontName(getContext()));
                indicator.setVisibility(GONE);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (categoryListener != null) {
                            categoryListener.onCategoryClicked(pos, v);
                        }
                    }
                });

                // category color from the item
                try {
                    // Color.parseColor throws on a missing or malformed string, and in that case
                    // the fallback color is used.
                    viewColor = Color.parseColor(item.getItem().getHeaderColor());
                } catch (Exception e) {
                    viewColor = Color.parseColor("#212121");
                }  // default color

                break;
            case 1:
            // Types 1 and 3 share one behavior: grey color, the add icon and onCategoryAction.
            case 3:
                name.setFont(getContext(),
                        FontManager.getNormalFontName(getContext()));
                viewColor = Color.parseColor("#999999");
                indicator.setVisibility(VISIBLE);
                indicator.setImageResource(R.drawable.ic_kategori_add);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (categoryListener != null) {
                            categoryListener.onCategoryAction(pos, v);
                        }
                    }
                });
                break;
            case 2:
                name.setFont(getContext(), item.isSelected() ?
                        FontManager.getBoldFontName(getContext()) :
                        FontManager.getNormalFontName(getContext()));
                indicator.setVisibility(VISIBLE);
                indicator.setImageResource(item.isSelected() ? R.drawable.ic_kategori_hapus :
                        R.drawable.ic_kategori_add);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the selection, then rebinds only this cell. That refreshes its
                        // font, icon and color and attaches a fresh listener.
                        item.setSelected(!item.isSelected());
                        refreshItem(pos);
                    }
                });

                // category color from the item when selected
                try {
                    viewColor = Color.parseColor(item.isSelected() ? item.getItem().getHeaderColor() : "#999999");
                } catch (Exception e) {
                    viewColor = Color.parseColor(item.isSelected() ? "#212121" : "#999999");
                }  // default color
                break;
        }

        // set view stroke
        GradientDrawable drawable = (GradientDrawable) icon.getBackground().mutate();
        drawable.setColor(viewColor);
        drawable.setStroke(2, viewColor);
        return view;
    }

    public int getGridType() {
        return gridType;
    }

    public List<SortableItem> getItemList() {
        // Returns the live internal list, so changes made through it show up on the next
        // rebuildGrid.
        return items;
    }

    /**
     * Returns list of selected category id
     *
     * @return The list
     */
    public List<Integer> getSelectedIds() {
        // Collects ids in list order.
        List<Integer> list = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                list.add(items.get(i).getItem().getId());
            }
        }

        return list;
    }

    /**
     * Return list of selected items
     *
     * @return The list
     */
    public List<SortableItem> getSelectedCategories() {
        List<SortableItem> list = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                list.add(items.get(i));
            }
        }

        return list;
    }

    /**
     * pos is the index into the data list. onCategoryClicked serves type 0, and onCategoryAction
     * serves types 1 and 3.
     */
    public interface OnCategorySelectedListener {
        void onCategoryAction(int pos, View view);
        void onCategoryClicked(int pos, View view);
    }
}
