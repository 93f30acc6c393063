/*
 * Shows SettingItems as a title with its current value beneath. Rows come from the ArrayAdapter's
 * own list and reuse views through a holder in the tag. A disabled item is drawn in text style 0.
 * isEnabled also reports it as disabled, so the list treats it as not selectable.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import id.co.quavinia.core.SettingItem;
import id.co.quavinia.ui.component.JTextView;

import java.util.List;

import technology.mainspring.babenews.R;

public class SettingsAdapter extends ArrayAdapter<SettingItem> {
	public SettingsAdapter(Context context, int resource, List<SettingItem> setting) {
		super(context, resource, setting);
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Items are read from the list given to the ArrayAdapter constructor.
		final SettingItem item = getItem(position);
		final LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SettingViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_settings, null);
			holder = new SettingViewHolder(
					(JTextView) convertView.findViewById(R.id.SettingTitle),
					(JTextView) convertView.findViewById(R.id.SettingDescription));
			convertView.setTag(holder);
		} else {
			holder = (SettingViewHolder) convertView.getTag();
		}

		holder.titleView.setText(item.title);
		holder.descriptionView.setText(item.value);

		// Both branches set a style, since a recycled row may still hold the previous item's
		// style.
		if (! item.enabled) {
			holder.titleView.setTextStyle((byte) 0);
			holder.descriptionView.setTextStyle((byte) 0);
		} else {
			holder.titleView.resetTextStyle();
			holder.descriptionView.resetTextStyle();
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		final SettingItem item = getItem(position);
		return item.enabled;
	}

	/**
	 * Holds the two text views so recycled rows skip the lookups.
	 */
	private class SettingViewHolder {
		public final JTextView titleView;
		public final JTextView descriptionView;

		public SettingViewHolder(JTextView titleView, JTextView descriptionView) {
			this.titleView = titleView;
			this.descriptionView = descriptionView;
		}
	}
}
