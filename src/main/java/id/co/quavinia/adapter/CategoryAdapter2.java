/*
 * Turns a list of Category objects into rows that each show a title and a radio image, with the
 * row at selectedPosition drawn as checked. getView reuses recycled rows through a holder kept in
 * the view's tag. setSelectedPosition moves the check mark and redraws the list, and
 * getSelectedCategory reads the list at that same index.
 */
package id.co.quavinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.quavinia.core.Category;

import java.util.List;

import technology.mainspring.babenews.R;

public class CategoryAdapter2 extends ArrayAdapter {

	private final List<Category>  categories;
	private final int             itemLayoutRes;
	private final LayoutInflater  inflater;

	/**
	 * Index into categories of the checked row; getSelectedCategory throws
	 * IndexOutOfBoundsException if it is outside 0..size-1, for example -1.
	 */
	private int                   selectedPosition;

	private class CategoryViewHolder {

		TextView  titleView;
		ImageView radioView;
	}

	@Override
	public Object getItem(int position) {
		return getCategory(position);
	}

	public CategoryAdapter2(Context context,
			int itemLayoutRes,
			List<Category> categories,
			int selectedPosition) {
		super(context, itemLayoutRes, categories);

		this.categories = categories;
		this.itemLayoutRes = itemLayoutRes;
		this.selectedPosition = selectedPosition;
		inflater = LayoutInflater.from(getContext());
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	public Category getCategory(int position) {
		return categories.get(position);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public Category getSelectedCategory() {
		return categories.get(selectedPosition);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder holder;
		View view;
		Category category = getCategory(position);

		// A new row is inflated without attaching it to the parent, and its child views are looked
		// up once and cached in the tag; recycled rows reuse that holder.
		if (convertView == null) {
			view = inflater.inflate(itemLayoutRes, parent, false);

			holder = new CategoryViewHolder();
			holder.titleView = (TextView) view
					.findViewById(R.id.txtCategoryTitle);
			holder.radioView = (ImageView) view
					.findViewById(R.id.imgCombo);
			view.setTag(holder);

		} else {
			view = convertView;
			holder = (CategoryViewHolder) view.getTag();
		}

		holder.titleView.setText(category.getTitle());

		// Show as pre-selected
		if (selectedPosition == position) {
			holder.radioView.setImageResource(R.drawable.btn_radio_on);
		} else {
			holder.radioView.setImageResource(R.drawable.btn_radio_empty);
		}

		return view;
	}
}
