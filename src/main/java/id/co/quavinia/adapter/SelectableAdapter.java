/*
 * Shows SortableItems with a title and a check icon. Selection lives in each item's selected flag.
 * toggleItem flips that flag and triggers a redraw, and getView picks the check-on or check-off
 * icon from it.
 */
package id.co.quavinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.SortableItem;

import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Adapter for viewing and selecting categories.
 */
public class SelectableAdapter extends ArrayAdapter {
	private final int layoutRes;
	private final LayoutInflater inflater;
	private List<SortableItem> items;

	/**
	 * The same list goes to ArrayAdapter and to the field, so both refer to one list.
	 */
	public SelectableAdapter(Context context, int resource, List items) {
		super(context, resource, items);
		this.items = items;
		this.layoutRes = resource;
		this.items = items;
		// The inflater is looked up once and reused for every new row.
		inflater = LayoutInflater.from(getContext());
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public SortableItem getItemAt(int index) {
		return items.get(index);
	}

	/**
	 * Flips one item and redraws the list, so tapping position 2 twice leaves it as it was; a
	 * position outside the list throws.
	 */
	public void toggleItem(int position) {
		items.get(position).setSelected(! items.get(position).isSelected());
		notifyDataSetChanged();
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		final SortableItem theCategory = getItemAt(position);
		CheckItemHolder holder;
		if (convertView==null) {
			// Inflating against the parent without attaching gives the row the parent's layout
			// params, while the ListView stays in charge of adding it.
			convertView = inflater.inflate(layoutRes, parent, false);
			holder = new CheckItemHolder();
			holder.titleView = (JTextView) convertView.findViewById(R.id.txtCategoryTitle);
			holder.checkView = (ImageView) convertView.findViewById(R.id.imgCheck);
			convertView.setTag(holder);
		} else {
			holder = (CheckItemHolder) convertView.getTag();
		}
		holder.titleView.setText(theCategory.getItem().getTitle());
		// Both icons are set explicitly, since a recycled row may still show the other state.
		if (theCategory.isSelected()) {
			holder.checkView.setImageResource(R.drawable.ic_system_checkon);
		} else {
			holder.checkView.setImageResource(R.drawable.ic_system_checkoff);
		}
		return convertView;
	}

	private class CheckItemHolder {
		JTextView titleView;
		ImageView checkView;
	}
}
