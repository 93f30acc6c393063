/*
 * Shows each category as a row with a one-letter badge, its title and an add or remove indicator.
 * The row's look follows the selected flag of its SortableItem. A tap on a row flips that flag on
 * the item inside the list passed to the constructor. It then reports the category id to the
 * listener as checked or unchecked, and rebinds every row. getSelectedIds later reads the same
 * flags, so it sees every tap made in the list.
 */
package id.co.quavinia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.SortableItem;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Adapter for category management menu.
 */
public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Context context;
	private final List<SortableItem> categories;
	private OnCategoryClickListener listener;

	public CategoryAdapter(Context context, List<SortableItem> categories) {
		this.context = context;
		this.categories = categories;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View rowView = inflater.inflate(R.layout.list_category, null);
		return new CategoryViewHolder(rowView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
		final SortableItem item = categories.get(position);

		// The badge is the first character of the title, upper-cased, so "sports" shows "S";
		// titles are expected to be non-empty for substring(0, 1).
		categoryHolder.iconView.setText(item.getItem().getTitle().substring(0, 1).toUpperCase());
		categoryHolder.nameView.setText(item.getItem().getTitle());
		categoryHolder.indicatorView.setImageResource(item.isSelected() ?
				R.drawable.ic_kategori_hapus : R.drawable.ic_kategori_add);

		// The click listener is replaced on every bind, so a recycled row always acts on the item
		// it currently shows, which the anonymous class captures.
		categoryHolder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped before the listener runs, so a row that was unselected
				// reports onCategoryChecked and one that was selected reports onCategoryUnchecked.
				item.setSelected(!item.isSelected());

				if (listener != null) {
					if (item.isSelected()) {
						listener.onCategoryChecked(item.getItem().getId());
					} else {
						listener.onCategoryUnchecked(item.getItem().getId());
					}
				}

				// A full refresh rebinds the tapped row, so its indicator and colours change to
				// match the new flag.
				notifyDataSetChanged();
			}
		});

		categoryHolder.applyTypeface();

		int color;
		// A selected row takes its category's header colour; any parse failure, such as a
		// malformed colour string, falls back to dark grey for selected rows, while unselected
		// rows are always light grey.
		try {
			color = item.isSelected() ?
					Color.parseColor(item.getItem().getHeaderColor()) :
					Color.parseColor("#999999");
		} catch (Exception e) {
			color = item.isSelected() ?
					Color.parseColor("#212121") :
					Color.parseColor("#999999");
		}

		// The badge background is added only when the layout gives none, so it is set once per
		// view and reused across binds.
		if (categoryHolder.iconView.getBackground() == null) {
			categoryHolder.iconView.setBackground(
					ContextCompat.getDrawable(context, R.drawable.bg_category_initial));
		}

		// mutate() gives this view its own drawable state, so the colour change does not leak into
		// other rows built from the same resource; the cast needs the background to be a
		// GradientDrawable.
		final GradientDrawable icon =
				(GradientDrawable) categoryHolder.iconView.getBackground().mutate();

		icon.setColor(color);
		// Fill and the 2-pixel border use the same colour, so the badge reads as one solid shape.
		icon.setStroke(2, color);
	}

	@Override
	public int getItemCount() {
		return categories.size();
	}

	public void setOnCategoryClickListener(OnCategoryClickListener listener) {
		this.listener = listener;
	}

	public List<SortableItem> getCategories() {
		return categories;
	}

	/**
	 * Ids come back in list order; with nothing selected the result is an empty list, not null.
	 */
	public List<Integer> getSelectedIds() {
		final List<Integer> selectedIds = new ArrayList<>();
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).isSelected()) {
				selectedIds.add(categories.get(i).getItem().getId());
			}
		}
		return selectedIds;
	}

	/**
	 * Callbacks fired from a row tap after the item's flag has been flipped, carrying the category
	 * id.
	 */
	public interface OnCategoryClickListener {
		void onCategoryChecked(int categoryId);
		void onCategoryUnchecked(int categoryId);
	}

	public class CategoryViewHolder extends RecyclerView.ViewHolder {
		final View rootView;
		final JTextView iconView;
		final JTextView nameView;
		final ImageView indicatorView;

		public CategoryViewHolder(View view) {
			super(view);
			rootView = view;
			iconView = (JTextView) view.findViewById(R.id.txtCategoryIcon);
			nameView = (JTextView) view.findViewById(R.id.txtCategoryName);
			indicatorView = (ImageView) view.findViewById(R.id.imgIndicator);
		}

		/**
		 * Called on every bind, so a recycled row picks up the current text scale.
		 */
		public void applyTypeface() {
			iconView.applyTextScale();
			nameView.applyTextScale();
		}
	}
}
