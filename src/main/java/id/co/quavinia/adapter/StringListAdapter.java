/*
 * Shows a list of strings in rows built from a caller-supplied layout, using only its title view
 * and hiding the check and icon images. Rows are recycled through a ViewHolder stored in each
 * view's tag. Items are read straight from the list given to the constructor.
 */
package id.co.quavinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import id.co.quavinia.ui.component.JTextView;

import java.util.List;

import technology.mainspring.babenews.R;

public class StringListAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;
    private final int layoutResId;
    /**
     * The same list handed to ArrayAdapter; its elements must be Strings, or getItemText throws
     * ClassCastException.
     */
    private List<String> items;

    public StringListAdapter(Context context, int layoutResId, List items) {
        super(context, layoutResId, items);

        this.items = items;
        this.layoutResId = layoutResId;
        this.items = items;

        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public Object getItem(int i) {
        return getItemText(i);
    }

    @Override
    public int getCount() {
        // Counts the shared list directly, not the base adapter's count.
        return items.size();
    }

    public String getItemText(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {

        ViewHolder holder;
        final String item = getItemText(position);

        // Child views are looked up only on first inflation; recycled views reuse the holder from
        // their tag.
        if (v == null) {

            v = inflater.inflate(layoutResId, vg, false);

            holder = new ViewHolder();
            // The layout must contain txtCategoryTitle, imgCheck and imgIcon, or the setVisibility
            // calls below fail.
            holder.titleView = (JTextView) v.findViewById(R.id.txtCategoryTitle);
            holder.checkImage = (ImageView) v.findViewById(R.id.imgCheck);
            holder.iconImage = (ImageView) v.findViewById(R.id.imgIcon);

            // The images are hidden once here and never shown again, so recycled rows stay
            // text-only.
            holder.iconImage.setVisibility(View.GONE);
            holder.checkImage.setVisibility(View.GONE);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.titleView.setText(item);
        return v;
    }

    private class ViewHolder {
        JTextView titleView;
        ImageView checkImage;
        ImageView iconImage;
    }
}
